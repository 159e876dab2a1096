package org.telroro.apptranslator.common.helpers.oauth2;

/**
 * The payload of a Google ID token (the JWT's middle part), as Gson reads it. Only the times are
 * used: GoogleTokenManager takes the token's lifetime from them.
 */
public class Payload {

    /**
     * Expiry, in seconds since the epoch. Null when the token has no "exp" claim.
     */
    private Long exp;

    /**
     * Issue time, in seconds since the epoch. Null when the token has no "iat" claim.
     */
    private Long iat;

    public Long getExpirationTimeSeconds() {
        return exp;
    }

    public Long getIssuedAtTimeSeconds() {
        return iat;
    }
}
