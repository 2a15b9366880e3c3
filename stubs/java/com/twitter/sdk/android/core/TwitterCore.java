// Stand-in for the TwitterCore kit: accepted by Fabric.with with its auth config.
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {

    /** Takes the auth config; there is no Twitter service to use it with. */
    public TwitterCore(TwitterAuthConfig authConfig) {
    }
}
