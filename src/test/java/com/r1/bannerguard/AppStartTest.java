/*
 * Starts the app as its manifest declares and checks the application class, the launcher
 * activity's class, and that launchGame leaves it with window focus, which the guard needs before
 * it acts.
 */
package com.r1.bannerguard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appAndLauncherActivityComeFromTheManifest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GuardedApplication);
        Activity activity = GameStart.launchGame(RuntimeEnvironment.getApplication());
        assertTrue(activity instanceof GuardedGameActivity);
        assertTrue(activity.hasWindowFocus());
    }
}
