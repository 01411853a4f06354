/*
 * Drives the launch guard end to end in a resumed, focused activity: each launch runs inside an
 * AdSurge init callback so the ad SDK's code is on the stack, and each test reads back what
 * Robolectric recorded as started and what the listener was given. Cases cover the three modes,
 * application and batch starts, the tap window around ad-sized views, expected launches, repeat
 * suppression, focus and lifecycle, and null intents.
 */
package com.r1.bannerguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.norlano.adapter.AdSurgeInitManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AdLaunchGuardTest {
    /**
     * Payloads read outcome|sdk|target, where adsurge is the SDK the guard finds on the stack of
     * an init callback.
     */
    private static final String STORE_PAYLOAD = "blocked|adsurge|store:com.example.game";

    private final List<String> payloads = new ArrayList<>();
    private final Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
    private GuardedApplication app;
    private ActivityController<GuardedGameActivity> controller;
    private GuardedGameActivity activity;

    /** The guard and the AdSurge manager keep static state, which outlives a test in Robolectric. */
    @Before
    public void freshState() throws ReflectiveOperationException {
        // Timestamps are reset to the guard's own NEVER value and lastPayload to null, so no
        // earlier touch, expectation or report is still in effect.
        Object never = field(AdLaunchGuard.class, "NEVER").get(null);
        for (String name : new String[] {"lastAdTouchAt", "expectedUntil", "lastPayloadAt"}) {
            field(AdLaunchGuard.class, name).set(null, never);
        }
        field(AdLaunchGuard.class, "lastPayload").set(null, null);
        field(AdSurgeInitManager.class, "sInstance").set(null, null);
        AdLaunchGuard.setListener(payloads::add);
        app = (GuardedApplication) RuntimeEnvironment.getApplication();
        // setup creates, starts and resumes the activity, and focus is added too, because launches
        // from an unfocused or paused game pass unchecked.
        controller = Robolectric.buildActivity(GuardedGameActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Runs the launch inside an AdSurge init callback, as ad code would make it. */
    private void fromAdSdk(Runnable launch) {
        AdSurgeInitManager.getInstance().initSDK(activity, "guard-test", new AdSurgeInitManager.InitCallback() {
            @Override
            public void onInitSuccess() {
                launch.run();
            }

            @Override
            public void onInitFailed(String error) {
                // A failed init fails the test instead of silently skipping the launch.
                fail(error);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean adLaunchStarted() {
        fromAdSdk(() -> activity.startActivity(store));
        // getNextStartedActivity consumes the recorded start, and null means the guard dropped it.
        return shadowOf(app).getNextStartedActivity() != null;
    }

    private void advance(long ms) {
        // Moves the Robolectric clock, which SystemClock follows, so touch windows, deadlines and
        // the repeat interval can expire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Places a view of the given height at the bottom of the content and returns its middle. */
    private float[] placeView(View view, int height) {
        activity.addContentView(view, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
        // Layout runs here, so the view's size and location are real before its middle is taken.
        shadowOf(Looper.getMainLooper()).idle();
        return middle(view);
    }

    private static float[] middle(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // For a full-width 50 px view at the bottom, y is its top plus 25.
        return new float[] {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f};
    }

    @Test
    public void blockModeDropsActivityStartsAndReportsThem() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        boolean[] ifNeeded = new boolean[1];
        fromAdSdk(() -> {
            activity.startActivity(store);
            activity.startActivityForResult(store, 7);
            // All three starts are dropped but give one payload, since an identical payload within
            // two seconds is reported once, and startActivityIfNeeded still returns true.
            ifNeeded[0] = activity.startActivityIfNeeded(store, 7);
        });
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(ifNeeded[0]);
        assertEquals(Arrays.asList(STORE_PAYLOAD), payloads);
    }

    @Test
    public void logModeStartsAndReports() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_LOG, 10000);
        assertTrue(adLaunchStarted());
        assertEquals(Arrays.asList("logged|adsurge|store:com.example.game"), payloads);
    }

    @Test
    public void offModeChecksNothing() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_OFF, 10000);
        assertTrue(adLaunchStarted());
        assertEquals(Arrays.asList(), payloads);
    }

    @Test
    public void applicationStartsAreGuardedAndBatchesJudgedByTheirLastIntent() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        Intent own = new Intent(app, GuardedGameActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The application's own startActivity is checked just like the activity's.
        fromAdSdk(() -> app.startActivity(new Intent(store).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)));
        assertNull(shadowOf(app).getNextStartedActivity());
        payloads.clear();
        // Two seconds pass before the batch, which reaches the repeat interval.
        advance(2000);
        // The batch is dropped whole and labeled by its last intent, the own activity, not the
        // store link.
        fromAdSdk(() -> app.startActivities(new Intent[] {store, own}));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(Arrays.asList("blocked|adsurge|activity:.GuardedGameActivity"), payloads);
    }

    @Test
    public void tapOnAnAdSizedViewLetsLaunchesThroughWithinTheTouchWindow() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        float[] banner = placeView(new View(activity), 50);
        touch(MotionEvent.ACTION_UP, banner[0], banner[1]);
        // The window is inclusive: exactly 10000 ms after the tap the launch passes, and at 10001
        // it is blocked.
        advance(10000);
        assertTrue(adLaunchStarted());
        advance(1);
        assertFalse(adLaunchStarted());
    }

    @Test
    public void touchesThatAreNotTapsOnAVisibleAdSizedViewDoNotCount() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        View surface = new View(activity);
        // The full-screen surface is too big to count as ad-sized.
        activity.setContentView(surface);
        View hidden = new View(activity);
        float[] hiddenAt = placeView(hidden, 50);
        // Hidden only after layout, so the touch lands where the view is while it is not visible.
        hidden.setVisibility(View.INVISIBLE);
        touch(MotionEvent.ACTION_DOWN, hiddenAt[0], hiddenAt[1]);
        assertFalse(adLaunchStarted());

        float[] surfaceAt = middle(surface);
        touch(MotionEvent.ACTION_DOWN, surfaceAt[0], surfaceAt[1]);
        assertFalse(adLaunchStarted());

        float[] banner = placeView(new View(activity), 50);
        // A MOVE over a visible banner is not a tap.
        touch(MotionEvent.ACTION_MOVE, banner[0], banner[1]);
        assertFalse(adLaunchStarted());
    }

    @Test
    public void expectLaunchLetsLaunchesThroughUntilItsDeadline() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        // Unlike the tap window, this deadline is exclusive: 4999 ms later passes, and at 5000 the
        // launch is blocked.
        AdLaunchGuard.expectLaunch(5000);
        advance(4999);
        assertTrue(adLaunchStarted());
        advance(1);
        assertFalse(adLaunchStarted());
    }

    @Test
    public void samePayloadIsReportedOnceWithinTwoSeconds() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        adLaunchStarted();
        // 1999 ms later the same payload is suppressed, and at 2000 it is reported again.
        advance(1999);
        adLaunchStarted();
        assertEquals(Arrays.asList(STORE_PAYLOAD), payloads);
        advance(1);
        adLaunchStarted();
        assertEquals(Arrays.asList(STORE_PAYLOAD, STORE_PAYLOAD), payloads);
    }

    @Test
    public void launchesAreAllowedWithoutAFocusedResumedGame() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        // Launches without window focus, or while paused, are started and not even reported.
        controller.windowFocusChanged(false);
        assertTrue(adLaunchStarted());
        controller.windowFocusChanged(true).pause();
        assertTrue(adLaunchStarted());
        assertEquals(Arrays.asList(), payloads);
    }

    @Test
    public void nullIntentStartsNothing() {
        AdLaunchGuard.configure(AdLaunchGuard.MODE_BLOCK, 10000);
        // Null intents start nothing and throw nothing, and startActivityIfNeeded returns false.
        activity.startActivityForResult(null, 7, null);
        assertFalse(activity.startActivityIfNeeded(null, 7, null));
        app.startActivity(null);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
