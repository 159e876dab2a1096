package com.google.android.gms.auth.api.signin;

/**
 * Stand-in for Google Play services' sign-in options (Play services cannot run here). Only the
 * account name matters: silent sign-in signs that account in. The stand-in's accounts always
 * carry the email and an ID token, so requesting them changes nothing.
 */
public final class GoogleSignInOptions {

    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new GoogleSignInOptions(null);

    private final String accountName;

    private GoogleSignInOptions(String accountName) {
        this.accountName = accountName;
    }

    /**
     * The email set by Builder.setAccountName, or null.
     */
    public String getAccountName() {
        return accountName;
    }

    public static final class Builder {

        private String accountName;

        public Builder(GoogleSignInOptions options) {
            accountName = options.accountName;
        }

        public Builder requestEmail() {
            return this;
        }

        public Builder requestIdToken(String serverClientId) {
            return this;
        }

        public Builder setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(accountName);
        }
    }
}
