// Stand-in for Fabric's Kit base class: a kit remembers the context Fabric.with set it up with.
package io.fabric.sdk.android;

import android.content.Context;

public abstract class Kit {

    private Context mContext;

    /** Returns the application context given to Fabric.with, or null before set-up. */
    public Context getContext() {
        return mContext;
    }

    void setContext(Context context) {
        mContext = context;
    }
}
