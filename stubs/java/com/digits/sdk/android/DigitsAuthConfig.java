// Stand-in for Digits' DigitsAuthConfig: which callback gets the sign-in result.
package com.digits.sdk.android;

public class DigitsAuthConfig {

    private final AuthCallback mAuthCallback;

    private DigitsAuthConfig(AuthCallback authCallback) {
        mAuthCallback = authCallback;
    }

    AuthCallback getAuthCallback() {
        return mAuthCallback;
    }

    public static class Builder {

        private AuthCallback mAuthCallback;

        /** Sets the callback that gets the result. */
        public Builder withAuthCallBack(AuthCallback authCallback) {
            mAuthCallback = authCallback;
            return this;
        }

        /** The stand-in shows no screen, so it asks for no email. */
        public Builder withEmailCollection(boolean emailCollection) {
            return this;
        }

        /** The stand-in shows no screen, so the theme is not used. */
        public Builder withThemeResId(int themeResId) {
            return this;
        }

        /** Builds the config. */
        public DigitsAuthConfig build() {
            return new DigitsAuthConfig(mAuthCallback);
        }
    }
}
