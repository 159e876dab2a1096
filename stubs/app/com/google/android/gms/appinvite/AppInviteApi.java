package com.google.android.gms.appinvite;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' App Invites calls (Play services cannot run here). An
 * invitation link opens the app with the invitation in its launch intent (see AppInviteReferral);
 * getInvitation reads it from there and fails when there is none. The deep link is never launched.
 */
public final class AppInviteApi {

    private static final int ERROR = 13;

    public PendingResult<AppInviteInvitationResult> getInvitation(GoogleApiClient client, Activity activity, boolean autoLaunchDeepLink) {
        Intent intent = activity.getIntent();
        if (intent == null || AppInviteReferral.getInvitationId(intent) == null)
            return new PendingResult<>(new AppInviteInvitationResult(new Status(ERROR, "No invitation"), null));
        return new PendingResult<>(new AppInviteInvitationResult(Status.SUCCESS, intent));
    }
}
