package com.google.android.gms.auth.api.signin;

import android.net.Uri;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for Google Play services' signed-in account (Play services cannot run here). The id
 * (the token's subject) is the SHA-256 hex of the email. The ID token is a JWT
 * "header.payload.signature": header and payload are base64url without padding, the payload is
 * {"sub", "email", "iat" (now, seconds), "exp" (iat + 3600)}, and the signature is only the
 * base64url SHA-256 of "header.payload" (nothing signs it; the backend replacement reads the
 * payload). There is no photo.
 */
public final class GoogleSignInAccount {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final int BASE64URL = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
    private static final long TOKEN_LIFETIME_SECONDS = 3600;

    private final String email;
    private final String displayName;
    private final String id;
    private final String idToken;

    /**
     * Signs the account in now: each new account carries a fresh token.
     */
    public GoogleSignInAccount(String email, String displayName) {
        this.email = email;
        this.displayName = displayName;
        this.id = hex(sha256(email.getBytes(UTF_8)));
        this.idToken = makeIdToken();
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getIdToken() {
        return idToken;
    }

    private String makeIdToken() {
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject header = new JSONObject().put("alg", "SHA256").put("typ", "JWT");
            JSONObject payload = new JSONObject()
                    .put("sub", id)
                    .put("email", email)
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_SECONDS);
            String unsigned = base64url(header.toString().getBytes(UTF_8)) + "."
                    + base64url(payload.toString().getBytes(UTF_8));
            return unsigned + "." + base64url(sha256(unsigned.getBytes(UTF_8)));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64url(byte[] bytes) {
        return Base64.encodeToString(bytes, BASE64URL);
    }

    private static byte[] sha256(byte[] bytes) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(bytes);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes)
            sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
