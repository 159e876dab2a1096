/*
 * Invite creation request body: a list of invite data strings, unsigned.
 */
package org.telroro.apptranslator.settings.credit.remote.invite;

import java.util.ArrayList;
import java.util.List;

public class InviteCreateRequest {
    public List<String> inviteData = new ArrayList<>();
}
