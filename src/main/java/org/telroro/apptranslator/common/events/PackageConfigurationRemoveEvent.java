/*
 * Event naming a package, null until set; toString prints it in braces.
 */
package org.telroro.apptranslator.common.events;

public class PackageConfigurationRemoveEvent extends NamedEvent {

    public String packageName = null;

    @Override
    public String toString() {
        return super.toString() + "{" + packageName + "}";
    }
}
