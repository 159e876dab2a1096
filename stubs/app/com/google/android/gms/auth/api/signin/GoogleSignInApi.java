package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Stand-in for Google Play services' sign-in calls (Play services cannot run here). The sign-in
 * intent (ACTION_SIGN_IN) stands for the account picker: whoever plays the user answers it with
 * result data carrying EXTRA_EMAIL; the name is the email's local part. The account picked last is
 * remembered for the JVM; silent sign-in signs in the options' account name, else that account,
 * with a fresh token each time. Sign-out forgets it.
 */
public final class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.SIGN_IN";
    public static final String EXTRA_EMAIL = "email";

    private static final int SIGN_IN_REQUIRED = 4;
    private static final int SIGN_IN_CANCELLED = 12501;

    private static String lastEmail;

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN);
    }

    /**
     * Succeeds when the picker's answer has an email.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(EXTRA_EMAIL) : null;
        if (email == null)
            return new GoogleSignInResult(null, new Status(SIGN_IN_CANCELLED, "Sign in cancelled"));
        synchronized (GoogleSignInApi.class) {
            lastEmail = email;
        }
        return new GoogleSignInResult(new GoogleSignInAccount(email, localPart(email)), Status.SUCCESS);
    }

    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        GoogleSignInOptions options = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        String email;
        synchronized (GoogleSignInApi.class) {
            email = options != null && options.getAccountName() != null ? options.getAccountName() : lastEmail;
        }
        if (email == null)
            return new OptionalPendingResult<>(new GoogleSignInResult(null, new Status(SIGN_IN_REQUIRED, "Sign in required")));
        GoogleSignInAccount account = new GoogleSignInAccount(email, localPart(email));
        return new OptionalPendingResult<>(new GoogleSignInResult(account, Status.SUCCESS));
    }

    public PendingResult<Status> signOut(GoogleApiClient client) {
        synchronized (GoogleSignInApi.class) {
            lastEmail = null;
        }
        return new PendingResult<>(Status.SUCCESS);
    }

    private static String localPart(String email) {
        int at = email.indexOf('@');
        return at < 0 ? email : email.substring(0, at);
    }
}
