package com.jalnetix.redbird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalnetix.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/** Shared steps of the tests: the backend stand-in, following started screens, reading a screen. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in once per JVM (unless redbird.backend is given) and returns its store. */
    public static synchronized File backend() throws IOException {
        if (System.getProperty("redbird.store") == null) {
            File store = File.createTempFile("redbird-store", ".json");
            store.delete();
            HttpServer server = BackendServer.start(0, store);
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            System.setProperty("redbird.store", store.getPath());
            if (System.getProperty("redbird.backend") == null) {
                System.setProperty("redbird.backend", base + "/ws");
                System.setProperty("redbird.forgot", base + "/forgot.php");
            }
        }
        return new File(System.getProperty("redbird.store"));
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Waits for the backend's answers (loopj's worker threads) to reach the main looper. */
    public static void waitForBackend() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts the screen that {@code from} asked for, which must be of class {@code cls}. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started from " + from.getClass().getSimpleName(), intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The texts that the screen shows. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName()).append(':');
        texts(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
