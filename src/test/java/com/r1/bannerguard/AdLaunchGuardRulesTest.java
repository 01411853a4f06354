/*
 * Checks two of the guard's rules on hand-built input: which ad SDK, if any, owns a call stack,
 * read from its innermost frame outward, and how a launch intent is reduced to a short target
 * label.
 */
package com.r1.bannerguard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdLaunchGuardRulesTest {
    private static final String SELF = "com.r1.bannerguard";

    private static StackTraceElement frame(String className) {
        return new StackTraceElement(className, "run", "Source.java", 1);
    }

    private static String find(StackTraceElement... stack) {
        return AdLaunchGuard.findAdSdk(stack);
    }

    @Test
    public void nearestMatchingFrameDecidesTheAdSdk() {
        // Own-package frames are passed over and the first known SDK frame names the SDK, so
        // mbridge gives mintegral even though a ump frame follows.
        assertEquals("mintegral", find(frame("com.r1.bannerguard.X"), frame("com.mbridge.A"),
            frame("com.google.android.ump.B")));
        // A nearer ump frame, or the MAX debugger activity, ends the search with no SDK even
        // though an ad SDK frame follows.
        assertNull(find(frame("com.google.android.ump.B"), frame("com.mbridge.A")));
        assertNull(find(frame("com.applovin.mediation.MaxDebuggerActivity"), frame("com.applovin.sdk.A")));
        assertEquals("applovin", find(frame("com.applovin.sdk.A")));
        // Google is recognized by the frame's file name, not its class.
        assertEquals("google", find(new StackTraceElement("a.b.C", "run", "dynamite_ads_module.java", 1)));
        // Framework frames and a frame with a null file name match nothing.
        assertNull(find(frame("com.r1.bannerguard.X"), frame("android.app.Activity"),
            new StackTraceElement("a.b.C", "run", null, -1)));
    }

    private static String describe(Intent intent) {
        return AdLaunchGuard.describeTarget(SELF, intent);
    }

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void targetIsDescribedByComponentStoreIdUriPackageOrAction() {
        // An own-package component is named relative to the package, with a leading dot.
        assertEquals("activity:.GuardedGameActivity",
            describe(new Intent().setComponent(new ComponentName(SELF, SELF + ".GuardedGameActivity"))));
        assertEquals("store:com.example.game", describe(view("market://details?id=com.example.game")));
        assertEquals("store:com.example.game",
            describe(view("https://play.google.com/store/apps/details?id=com.example.game")));
        // The opaque market URI has no host, so only its scheme with :// is kept; for other web
        // URIs the path and query are dropped.
        assertEquals("market://", describe(view("market:details?id=com.example.game")));
        assertEquals("https://example.com", describe(view("https://example.com/offer?id=1")));
        // A foreign component or an explicit package gives app:, and an action alone is the last
        // fallback.
        assertEquals("app:com.other",
            describe(new Intent().setComponent(new ComponentName("com.other", "com.other.Main"))));
        assertEquals("app:com.other", describe(new Intent("com.other.OPEN").setPackage("com.other")));
        assertEquals("action:com.other.OPEN", describe(new Intent("com.other.OPEN")));
    }
}
