/*
 * Marker event without fields; its log form is its class name.
 */
package org.telroro.apptranslator.common.events;

public class ServiceStartEvent extends NamedEvent {
}
