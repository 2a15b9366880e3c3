// Stand-in for play-services-drive's Drive (not on Maven Central): Drive.API, a real Api whose client never talks to Play services.
package com.google.android.gms.drive;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * Unlike the real Drive API, whose client binds to Google Play services, Drive.API here builds a
 * client that never contacts Play services. On connect it only posts, on the client's looper, a
 * successful binding report and then onConnected with a null bundle. It offers no sign-in, and
 * getRemoteService does nothing.
 */
public final class Drive {

    private static final Api.ClientKey<StubClient> CLIENT_KEY = new Api.ClientKey<StubClient>();

    private static final Api.AbstractClientBuilder<StubClient, Api.ApiOptions.NoOptions> CLIENT_BUILDER =
            new Api.AbstractClientBuilder<StubClient, Api.ApiOptions.NoOptions>() {
                @Override
                public StubClient buildClient(Context context, Looper looper, ClientSettings settings,
                                              Api.ApiOptions.NoOptions options,
                                              GoogleApiClient.ConnectionCallbacks callbacks,
                                              GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new StubClient(looper, callbacks);
                }
            };

    public static final Api<Api.ApiOptions.NoOptions> API =
            new Api<Api.ApiOptions.NoOptions>("Drive.API", CLIENT_BUILDER, CLIENT_KEY);

    private Drive() {
    }

    /** Inert client: on connect it reports a binding, then onConnected, on the client's looper. */
    static final class StubClient implements Api.Client {
        private final Looper mLooper;
        private final GoogleApiClient.ConnectionCallbacks mCallbacks;
        private volatile boolean mConnected;

        StubClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            mLooper = looper;
            mCallbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            new Handler(mLooper).post(new Runnable() {
                @Override
                public void run() {
                    mConnected = true;
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                    if (mCallbacks != null) {
                        mCallbacks.onConnected(null);
                    }
                }
            });
        }

        @Override public void disconnect() { mConnected = false; }
        @Override public boolean isConnected() { return mConnected; }
        @Override public boolean isConnecting() { return false; }
        @Override public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) { }
        @Override public boolean requiresSignIn() { return false; }
        @Override public void onUserSignOut(BaseGmsClient.SignOutCallbacks signOutCallbacks) {
            if (signOutCallbacks != null) signOutCallbacks.onSignOutComplete();
        }
        @Override public boolean requiresAccount() { return false; }
        @Override public boolean requiresGooglePlayServices() { return false; }
        // true would clash with Auth.GOOGLE_SIGN_IN_API in GoogleApiClient.Builder.build()
        @Override public boolean providesSignIn() { return false; }
        @Override public Intent getSignInIntent() { throw new UnsupportedOperationException("no sign-in"); }
        @Override public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) { }
        @Override public IBinder getServiceBrokerBinder() { return null; }
        @Override public Feature[] getRequiredFeatures() { return new Feature[0]; }
        @Override public String getEndpointPackageName() { return "com.google.android.gms"; }
        @Override public int getMinApkVersion() { return 0; }
        @Override public Feature[] getAvailableFeatures() { return new Feature[0]; }
    }
}
