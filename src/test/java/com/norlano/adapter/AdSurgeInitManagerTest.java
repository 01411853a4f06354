/*
 * Tests the AdSurge init manager singleton under Robolectric by recording each callback outcome in
 * call order and draining the main looper, where the SDK posts its answer. Cases cover callers
 * joining one running init, an app id reused from an earlier call, inputs refused at once, and the
 * ten-attempt limit.
 */
package com.norlano.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdSurgeInitManagerTest {
    private final List<String> outcomes = new ArrayList<>();
    private Context app;

    /** The manager is a singleton, which outlives a test in Robolectric. */
    @Before
    public void freshManager() throws ReflectiveOperationException {
        Field instance = AdSurgeInitManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        // Nulling the private static makes getInstance build a fresh manager, so no state or
        // attempt count crosses tests.
        instance.set(null, null);
        app = RuntimeEnvironment.getApplication();
    }

    private void init(Context context, String appId) {
        AdSurgeInitManager.getInstance().initSDK(context, appId, new AdSurgeInitManager.InitCallback() {
            @Override
            public void onInitSuccess() {
                outcomes.add("success");
            }

            @Override
            public void onInitFailed(String error) {
                outcomes.add(error);
            }
        });
    }

    /**
     * No init callback runs until this drains the looper.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void callersShareOneInitAndLaterCallersSucceedAtOnce() {
        init(app, "demo-app");
        // Joins the running init, so its own blank id is not used.
        init(app, " ");
        assertFalse(AdSurgeInitManager.getInstance().isInitialized());
        idle();
        assertEquals(Arrays.asList("success", "success"), outcomes);
        assertTrue(AdSurgeInitManager.getInstance().isInitialized());
        // Once initialized, a call succeeds synchronously, before any idle, even with a null id.
        init(app, null);
        assertEquals(3, outcomes.size());
        assertEquals("success", outcomes.get(2));
    }

    @Test
    public void laterCallWithoutAnIdUsesTheCachedOne() {
        // The SDK reports 1001 for this non-null context, so the manager passes it the application
        // context, which is null here.
        Context noApplication = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return null;
            }
        };
        init(noApplication, "demo-app");
        idle();
        // Not refused as empty: the id from the first call is reused, so the SDK gets demo-app and
        // succeeds.
        init(app, "");
        idle();
        assertEquals(Arrays.asList("1001|context is missing", "success"), outcomes);
    }

    @Test
    public void refusedCallsUseNoAttemptAndTheEleventhFailedAttemptIsRefused() {
        // Both are refused synchronously with the manager's own messages, and the final count
        // shows neither uses one of the ten attempts.
        init(null, "demo-app");
        init(app, "");
        for (int attempt = 0; attempt < 10; attempt++) {
            // A blank id passes the manager but the SDK trims it, so each round is one failed
            // attempt.
            init(app, " ");
            idle();
        }
        init(app, "demo-app");
        idle();
        assertEquals("context is null.", outcomes.get(0));
        assertEquals("app_id is empty.", outcomes.get(1));
        for (int attempt = 0; attempt < 10; attempt++) {
            assertEquals("1002|app id is missing", outcomes.get(2 + attempt));
        }
        assertEquals("AdSurge SDK init attempts exceeded limit (10).", outcomes.get(12));
        assertEquals(13, outcomes.size());
        assertFalse(AdSurgeInitManager.getInstance().isInitialized());
    }
}
