package com.r1.bannerguard;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appAndLauncherActivityComeFromTheManifest() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GuardedApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.r1.bannerguard");
        Activity activity = Robolectric.buildActivity(
            Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().windowFocusChanged(true).get();
        assertTrue(activity instanceof GuardedGameActivity);
        assertTrue(activity.hasWindowFocus());
    }
}
