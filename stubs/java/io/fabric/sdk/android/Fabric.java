// Stand-in for Fabric's kit set-up (io.fabric.sdk.android.Fabric): keeps each kit with the app's context.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Fabric {

    private static final Map<Class<?>, Kit> sKits = new HashMap<>();

    private Fabric() {
    }

    /** Sets up the kits with the application context of the given one. */
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            kit.setContext(context.getApplicationContext());
            sKits.put(kit.getClass(), kit);
        }
    }

    /** Returns the kit of that class set up by with, or null. */
    public static <T extends Kit> T getKit(Class<T> type) {
        return type.cast(sKits.get(type));
    }
}
