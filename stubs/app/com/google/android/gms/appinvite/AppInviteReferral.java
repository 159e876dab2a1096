package com.google.android.gms.appinvite;

import android.content.Intent;

/**
 * Stand-in for Google Play services' invitation referral reader (Play services cannot run here).
 * An intent brought by an invitation link carries the invitation id as the extra
 * EXTRA_INVITATION_ID and the deep link as its data.
 */
public final class AppInviteReferral {

    public static final String EXTRA_INVITATION_ID = "com.google.android.gms.appinvite.INVITATION_ID";

    private AppInviteReferral() {
    }

    public static String getInvitationId(Intent intent) {
        return intent.getStringExtra(EXTRA_INVITATION_ID);
    }

    public static String getDeepLink(Intent intent) {
        return intent.getDataString();
    }
}
