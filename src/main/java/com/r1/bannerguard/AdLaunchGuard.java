/*
 * Decides whether an activity launch came from ad SDK code without a user tap, and in block mode
 * stops it. The hosting activity feeds resume/pause state and touches through onGameResumed,
 * onGamePaused and onTouch. A touch that lands on a visible view shorter than 60% of the window
 * height records a timestamp. shouldBlock then allows any launch when the guard is off, the game
 * is unfocused, a launch is expected, or an ad-sized view was touched recently. Otherwise it walks
 * the current call stack for a known caller prefix and, if an ad SDK is found, reports a
 * deduplicated payload and returns the verdict for the current mode.
 */
package com.r1.bannerguard;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Detects activity launches made by ad SDK code while the game is focused and
 * no touch landed on an ad-sized view within the touch window. Such launches
 * are reported, and in MODE_BLOCK dropped.
 */
public final class AdLaunchGuard {
    private static final String TAG = "BannerGuard";
    /**
     * Half of Long.MIN_VALUE, so "now - NEVER" stays below Long.MAX_VALUE and does not overflow
     * into a negative number that would pass the touch-window test.
     */
    private static final long NEVER = Long.MIN_VALUE / 2;
    private static final long SAME_REPORT_INTERVAL_MS = 2000;
    /**
     * Example: with a 2000px decor view, only views shorter than 1200px count as ad-sized, so a
     * full-screen game surface does not count.
     */
    private static final float AD_MAX_HEIGHT_RATIO = 0.60f;

    public static final int MODE_OFF = 0;
    public static final int MODE_LOG = 1;
    public static final int MODE_BLOCK = 2;

    /**
     * MODE_OFF by default, so onTouch and shouldBlock do nothing until configure is called.
     */
    private static volatile int mode = MODE_OFF;

    // How long after a touch on an ad-sized view a launch still counts as user-initiated.
    private static volatile long touchWindowMs = 10000;

    /**
     * Non-null only between onGameResumed and onGamePaused. While it is null, shouldBlock allows
     * every launch.
     */
    private static volatile Activity resumedGame;
    private static volatile long lastAdTouchAt = NEVER;
    private static volatile long expectedUntil = NEVER;
    private static volatile Listener listener;
    /**
     * This field and lastPayload are read and written only under the class lock in report.
     */
    private static long lastPayloadAt = NEVER;
    private static String lastPayload;

    private AdLaunchGuard() {}

    public static void configure(int mode, long touchWindowMs) {
        // mode is written last, so a thread that reads the new mode through the volatile field
        // also sees the new window.
        AdLaunchGuard.touchWindowMs = touchWindowMs;
        AdLaunchGuard.mode = mode;
    }

    /** Launches within the next durationMs are treated as expected and never checked. */
    public static void expectLaunch(long durationMs) {
        // Each call replaces the previous deadline; a shorter duration can end an earlier, longer
        // window.
        expectedUntil = SystemClock.elapsedRealtime() + durationMs;
    }

    public interface Listener {
        /**
         * Called for each reported launch; the intent is aborted only in MODE_BLOCK.
         */
        void onAdLaunch(String payload);
    }

    static void onGameResumed(Activity activity) {
        resumedGame = activity;
    }

    static void onGamePaused() {
        resumedGame = null;
    }

    /**
     * Only down and up events are hit-tested, so moves cannot refresh the timestamp.
     */
    static void onTouch(Activity activity, MotionEvent event) {
        if (mode == MODE_OFF) return;
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_UP) return;
        try {
            View root = activity.getWindow().getDecorView();
            // Both event and view positions are in window coordinates, because hitsAd uses
            // getLocationInWindow.
            if (hitsAd(root, Math.round(event.getX()), Math.round(event.getY()),
                    root.getHeight() * AD_MAX_HEIGHT_RATIO)) {
                lastAdTouchAt = SystemClock.elapsedRealtime();
            }
        } catch (RuntimeException e) {
            // Fail open: when hit-testing cannot complete, treat it as a user touch.
            lastAdTouchAt = SystemClock.elapsedRealtime();
        }
    }

    /** Returns true when the launch should be dropped; MODE_LOG only reports. */
    static boolean shouldBlock(Context launchContext, Intent intent) {
        // Mode is read once so the skip check and the verdict agree even if configure runs during
        // the check.
        int current = mode;
        if (current == MODE_OFF || intent == null) return false;
        try {
            Activity game = resumedGame;
            if (game == null || !game.hasWindowFocus()) return false;
            long now = SystemClock.elapsedRealtime();
            // Example: a touch at 5000ms and a launch at 14000ms with a 10000ms window gives 9000,
            // so the launch is allowed.
            if (now < expectedUntil || now - lastAdTouchAt <= touchWindowMs) return false;

            // The fresh stack includes this method and its callers, innermost first, so the
            // nearest matching frame is found first.
            String adSdk = findAdSdk(new Throwable().getStackTrace());
            if (adSdk == null) return false;

            // In MODE_LOG the launch is reported as "logged" but shouldBlock still returns false.
            boolean block = current == MODE_BLOCK;
            report((block ? "blocked" : "logged") + "|" + adSdk + "|"
                + describeTarget(launchContext.getPackageName(), intent), now);
            return block;
        } catch (RuntimeException e) {
            // The guard must never be the thing that breaks a launch.
            Log.w(TAG, "check failed, launch allowed", e);
            return false;
        }
    }

    /**
     * Call stack prefixes that clear a launch: consent, billing and Play UI,
     * and the MAX debugger.
     */
    private static final String[] TRUSTED_CALLERS = {
        "com.google.android.ump.",
        "com.google.android.gms.internal.consent_sdk.",
        "com.android.billingclient.",
        "com.google.android.play.",
        "com.applovin.mediation.MaxDebugger",
    };

    /** Call stack prefixes of ad SDKs, with the name reported for each. */
    private static final String[][] AD_CALLERS = {
        {"com.google.android.gms.ads.", "google"},
        {"com.google.android.gms.internal.ads.", "google"},
        {"com.google.ads.", "google"},
        {"com.mbridge.", "mintegral"},
        {"com.bytedance.sdk.", "pangle"},
        {"com.pgl.", "pangle"},
        {"sg.bigo.", "bigo"},
        {"com.fyber.", "dt_exchange"},
        {"com.inneractive.", "dt_exchange"},
        {"com.inmobi.", "inmobi"},
        {"com.moloco.", "moloco"},
        {"com.unity3d.ads.", "unity_ads"},
        {"com.unity3d.services.", "unity_ads"},
        {"com.ironsource.", "unity_ads"},
        {"com.vungle.", "vungle"},
        {"com.yandex.mobile.", "yandex"},
        {"yads.", "yandex"},
        {"io.bidmachine.", "bidmachine"},
        {"com.explorestack.", "bidmachine"},
        {"com.facebook.ads.", "meta"},
        {"com.adsurge.", "adsurge"},
        {"com.norlano.", "adsurge"},
        {"com.applovin.", "applovin"},
        {"org.chromium.", "webview"},
    };

    /** The first stack frame matching a trusted or ad prefix decides the verdict. */
    static String findAdSdk(StackTraceElement[] stack) {
        // For each frame the trusted list is checked before the ad list, so
        // "com.applovin.mediation.MaxDebugger" clears a launch even though "com.applovin." is an
        // ad prefix. A frame that matches neither list moves the search outward.
        for (StackTraceElement element : stack) {
            String clazz = element.getClassName();
            for (String prefix : TRUSTED_CALLERS) {
                if (clazz.startsWith(prefix)) {
                    return null;
                }
            }
            for (String[] entry : AD_CALLERS) {
                if (clazz.startsWith(entry[0])) {
                    return entry[1];
                }
            }
            // Dynamically loaded Google ads code is recognised by its source file name.
            String file = element.getFileName();
            if (file != null && file.contains("dynamite") && file.contains("ads")) {
                return "google";
            }
        }
        return null;
    }

    static String describeTarget(String selfPackage, Intent intent) {
        ComponentName component = intent.getComponent();
        if (component != null && selfPackage.equals(component.getPackageName())) {
            return "activity:" + component.getShortClassName();
        }
        Uri data = intent.getData();
        if (data != null) {
            String host = data.getHost();
            String detail = null;
            // The isHierarchical check comes first because Uri.getQueryParameter throws on opaque
            // URIs.
            if (("market".equals(data.getScheme())
                    || "play.google.com".equals(host))
                    && data.isHierarchical()) {
                detail = data.getQueryParameter("id");
            }
            if (detail != null) return "store:" + detail;
            return data.getScheme() + "://" + (host == null ? "" : host);
        }
        if (component != null) return "app:" + component.getPackageName();
        if (intent.getPackage() != null) return "app:" + intent.getPackage();
        return "action:" + intent.getAction();
    }

    public static void setListener(Listener value) {
        listener = value;
    }

    /**
     * Identical payloads within SAME_REPORT_INTERVAL_MS are dropped. Example: the same payload at
     * 1000ms and at 2500ms is reported once, and again at 3000ms.
     */
    private static void report(String payload, long now) {
        synchronized (AdLaunchGuard.class) {
            if (payload.equals(lastPayload) && now - lastPayloadAt < SAME_REPORT_INTERVAL_MS) {
                return;
            }
            lastPayload = payload;
            lastPayloadAt = now;
        }
        // Logging and the listener run outside the lock, so a listener that triggers another
        // launch cannot deadlock on report.
        Log.i(TAG, "ad launch without a touch: " + payload);
        Listener current = listener;
        if (current != null) {
            current.onAdLaunch(payload);
        }
    }

    /** Whether a visible view under (x, y) is shorter than maxHeight. */
    private static boolean hitsAd(View view, int x, int y, float maxHeight) {
        // An invisible view hides its whole subtree from the hit test.
        if (view.getVisibility() != View.VISIBLE) return false;
        int[] location = new int[2];
        view.getLocationInWindow(location);
        Rect bounds = new Rect(location[0], location[1],
            location[0] + view.getWidth(), location[1] + view.getHeight());
        // A view counts as soon as it contains the point and is short enough; a taller view is not
        // a hit itself, but its children are still searched.
        if (bounds.contains(x, y) && view.getHeight() < maxHeight) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited last to first, so the views drawn on top are tested first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (hitsAd(group.getChildAt(i), x, y, maxHeight)) return true;
            }
        }
        return false;
    }
}
