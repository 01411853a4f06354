/*
 * The app's start. The game that hosts the guard is not part of this project, so Robolectric
 * stands for it: this launches the manifest's launcher activity, configures AdLaunchGuard from
 * the command line, inits AdSurge for two callers and, on success, opens the ad's URI as an ad
 * would, printing what the guard reported and what was started. Run by the README's start command
 * only; the plain test run leaves it out.
 */
package com.r1.bannerguard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norlano.adapter.AdSurgeInitManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameStart {
    private static final int BANNER_HEIGHT_PX = 50;

    private Application app;
    private Activity activity;

    @Test
    public void start() throws Exception {
        int mode = Arrays.asList("off", "log", "block").indexOf(System.getProperty("mode", "block"));
        if (mode < 0) throw new IllegalArgumentException("mode is off, log or block");
        long window = Long.parseLong(System.getProperty("window", "10000"));
        String appId = System.getProperty("appId", "demo-app");
        String uri = System.getProperty("uri", "market://details?id=com.example.game");
        String before = System.getProperty("before", "none");

        app = RuntimeEnvironment.getApplication();
        activity = launchGame(app);
        print("started " + app.getClass().getSimpleName() + " and " + activity.getClass().getSimpleName()
            + ", window focus " + activity.hasWindowFocus());

        AdLaunchGuard.configure(mode, window);
        AdLaunchGuard.setListener(payload -> print("guard reported " + payload));

        if ("tap".equals(before)) {
            tapBanner();
        } else if ("expect".equals(before)) {
            AdLaunchGuard.expectLaunch(window);
            print("expecting launches for " + window + " ms");
        }

        for (int caller = 1; caller <= 2; caller++) {
            String name = "init caller " + caller;
            AdSurgeInitManager.getInstance().initSDK(activity, appId, new AdSurgeInitManager.InitCallback() {
                @Override
                public void onInitSuccess() {
                    print(name + ": success");
                    Intent ad = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    activity.startActivity(ad);
                    print(name + ": activity start " + startedOrDropped());
                    app.startActivity(new Intent(ad).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    print(name + ": application start " + startedOrDropped());
                }

                @Override
                public void onInitFailed(String error) {
                    print(name + ": failed " + error);
                }
            });
        }
        shadowOf(Looper.getMainLooper()).idle();
        print("AdSurge initialized: " + AdSurgeInitManager.getInstance().isInitialized());
    }

    /** Starts the manifest's launcher activity as the launcher would: resumed, with window focus. */
    static Activity launchGame(Application app) throws ClassNotFoundException {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
            .asSubclass(Activity.class), launch).setup().windowFocusChanged(true).get();
    }

    /** Places a banner-sized view at the bottom, as an ad SDK does, and taps its middle. */
    private void tapBanner() {
        View banner = new View(activity);
        activity.addContentView(banner,
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, BANNER_HEIGHT_PX, Gravity.BOTTOM));
        shadowOf(Looper.getMainLooper()).idle();
        int[] at = new int[2];
        banner.getLocationInWindow(at);
        float x = at[0] + banner.getWidth() / 2f;
        float y = at[1] + banner.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        print("tapped the banner at " + x + "," + y);
    }

    private String startedOrDropped() {
        return shadowOf(app).getNextStartedActivity() != null ? "started" : "dropped";
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }
}
