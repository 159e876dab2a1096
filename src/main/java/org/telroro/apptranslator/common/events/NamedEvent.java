/*
 * Base event whose toString returns the runtime subclass's simple name.
 */
package org.telroro.apptranslator.common.events;

public class NamedEvent {

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
