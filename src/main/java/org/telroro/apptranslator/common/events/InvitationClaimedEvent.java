/*
 * Event holding an optional photo drawable, which stays null until assigned.
 */
package org.telroro.apptranslator.common.events;

import android.graphics.drawable.Drawable;

public class InvitationClaimedEvent extends NamedEvent {

    public Drawable invitationPhoto = null;
}
