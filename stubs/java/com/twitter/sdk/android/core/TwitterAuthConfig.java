// Stand-in for Twitter's TwitterAuthConfig: the app's consumer key and secret, which no stand-in reads.
package com.twitter.sdk.android.core;

public class TwitterAuthConfig {

    /** Takes the consumer key and secret; there is no Twitter service to send them to. */
    public TwitterAuthConfig(String consumerKey, String consumerSecret) {
    }
}
