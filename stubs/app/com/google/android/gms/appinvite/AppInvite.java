package com.google.android.gms.appinvite;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' App Invites entry point (Play services cannot run here): the
 * API key and its calls (see AppInviteApi).
 */
public final class AppInvite {

    public static final Api<Void> API = new Api<>("AppInvite.API");

    public static final AppInviteApi AppInviteApi = new AppInviteApi();

    private AppInvite() {
    }
}
