/*
 * Event with four string fields that are null until assigned. toString joins them in field order,
 * comma-separated inside braces, printing null for unset ones.
 */
package org.telroro.apptranslator.common.events;

public class TestAuthenticationKeyEvent extends NamedEvent {

    public String translation;
    public String authenticationKey;
    public String authorizationHeader;
    public String error;

    @Override
    public String toString() {
        return super.toString() + "{" + translation + "," + authenticationKey + "," + authorizationHeader + "," + error + "}";
    }
}
