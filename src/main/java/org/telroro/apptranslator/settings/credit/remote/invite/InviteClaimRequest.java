/*
 * Invite claim request body: one invite data string and its signature.
 */
package org.telroro.apptranslator.settings.credit.remote.invite;

public class InviteClaimRequest {
    public String inviteData = null;
    public String dataSignature = null;
}
