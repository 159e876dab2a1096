/*
 * Success part of a reward reply, holding the new character bank, or 0 if it is omitted.
 */
package org.telroro.apptranslator.settings.credit.remote.response;

public class SuccessElement {

    public int characterBank = 0;
}
