package com.jalnetix.redbird;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jalnetix.redbird.activities.IntroActivity;
import com.jalnetix.redbird.activities.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as the launcher does (README: mvn -B test -Dtest=LaunchApp) and prints the
 * screen it reaches and what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launcherReachesTheIntro() throws Exception {
        TestSupport.backend();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        StartActivity start = Robolectric.buildActivity(StartActivity.class, launch).setup().get();
        System.out.println("Screen: " + TestSupport.screen(start));
        TestSupport.idle(3000);
        IntroActivity intro = TestSupport.next(start, IntroActivity.class);
        String screen = TestSupport.screen(intro);
        System.out.println("Screen: " + screen);
        assertTrue(screen.startsWith("IntroActivity: ["));
    }
}
