// Stand-in for the TwitterCore kit: accepted by Fabric.with with its auth config.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    private final TwitterAuthConfig mAuthConfig;

    /** Keeps the auth config. */
    public TwitterCore(TwitterAuthConfig authConfig) {
        mAuthConfig = authConfig;
    }
}
