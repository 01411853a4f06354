/*
 * Serialises initialisation of the AdSurge SDK so that concurrent callers share a single real init
 * and each gets one outcome callback. Under mLock, initSDK decides one of four things: report
 * success at once, fail because attempts are used up, queue the callback behind a running init, or
 * queue it and start a new init. The SDK's listener calls notifyResult. That method clears the
 * in-flight flag, records success, and fires every queued callback outside the lock. A failed init
 * leaves the manager idle, so a later call can retry until MAX_INIT_ATTEMPTS real attempts have
 * been made.
 */
package com.norlano.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.adsurge.adn.ads.AdSurgeAdError;
import com.adsurge.adn.managers.AdSurgeAdSdk;
import com.adsurge.adn.managers.AdSurgeAdSdkInitConfig;
import com.adsurge.adn.managers.OnStartListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-entry + multi-callback initializer for the adSurge SDK.
 * Prevents duplicate initialization under concurrent calls and allows multiple
 * ad types to request init while sharing one underlying init flow.
 */
public final class AdSurgeInitManager {

    private static final String TAG = "AdSurgeAdapter";

    /**
     * Hard cap on the number of *real* (SDK-touching) init attempts. Once reached
     * and no init is in flight, further {@link #initSDK} calls are short-circuited
     * (success-back immediately if already initialized, fail-back otherwise) and
     * never reach the underlying {@link AdSurgeAdSdk#init}.
     */
    private static final int MAX_INIT_ATTEMPTS = 10;

    /**
     * Volatile so the unlocked first check in getInstance never sees a partly built instance.
     */
    private static volatile AdSurgeInitManager sInstance;

    /** SDK successfully initialized: follow-up calls fire success immediately. */
    private volatile boolean mInitialized;

    /** An init task is underway: follow-up calls only enqueue their callback. */
    private boolean mInitializing;

    /** Number of real (SDK-touching) init attempts made so far; capped at {@link #MAX_INIT_ATTEMPTS}. */
    private int mInitAttempts;

    /** app_id of the last real init attempt, used as fallback when a later initSDK omits the arg. */
    private volatile String mAppId;

    private final Object mLock = new Object();

    /**
     * Guarded by mLock. Callbacks collect here while an init runs, and notifyResult empties the
     * list in one step.
     */
    private final List<InitCallback> mPendingCallbacks = new ArrayList<>();

    private AdSurgeInitManager() {}

    /**
     * Double-checked locking: the class lock is taken only while sInstance is still null, and the
     * second check stops two racing threads from each creating an instance.
     */
    public static AdSurgeInitManager getInstance() {
        if (sInstance == null) {
            synchronized (AdSurgeInitManager.class) {
                if (sInstance == null) {
                    sInstance = new AdSurgeInitManager();
                }
            }
        }
        return sInstance;
    }

    public interface InitCallback {
        /** Fired on success; called at most once per registered callback. */
        void onInitSuccess();

        /**
         * Fired on failure; called at most once per registered callback.
         *
         * @param error failure reason, may be null
         */
        void onInitFailed(String error);
    }

    /**
     * Initialize the AdSurge SDK (singleton + multi-callback).
     * - Success state: fires success immediately for this callback.
     * - Init in progress: enqueues the callback.
     * - Idle and attempts < {@link #MAX_INIT_ATTEMPTS}: starts real init, callback queued.
     * - Attempts exceeded: never touches the SDK; fires fail-back immediately.
     *
     * @param context  Application/Activity context
     * @param app_id   AdSurge App ID, may be empty/null (see fallback logic)
     * @param callback async init outcome callback, may be null
     */
    public void initSDK(final Context context,
                        final String app_id,
                        final InitCallback callback) {
        // Fails before any shared state is read, so a null context never uses up an attempt or
        // joins a pending init.
        if (context == null) {
            notifyFail(callback, "context is null.");
            return;
        }

        // Resolve effective app_id: prefer the new arg; fall back to the cached
        // mAppId when later calls omit it. Fail only when both are empty.
        String effectiveAppId = app_id;
        // Example: a first call with "abc" caches it when it starts the init, and a later call
        // with null or "" then runs with "abc". If the very first call has no id, it fails here.
        if (TextUtils.isEmpty(effectiveAppId)) {
            effectiveAppId = mAppId;
        }
        if (TextUtils.isEmpty(effectiveAppId)) {
            notifyFail(callback, "app_id is empty.");
            return;
        }

        // The SDK is configured with the application context rather than the caller's context, so
        // the config does not hold the caller's Activity.
        final Context appContext = context.getApplicationContext();

        // Resolve the action under the lock, but fire callbacks outside it --
        // a callback may call back into this manager, so never
        // invoke user code while holding mLock.
        boolean fireSuccess = false;
        boolean fireExhausted = false; // attempts exhausted -> fail-back, no touch on SDK
        boolean startInit = false;
        synchronized (mLock) {
            // SDK already initialized: direct success-back, no need to enqueue.
            if (mInitialized) {
                fireSuccess = true;
            } else if (!mInitializing && mInitAttempts >= MAX_INIT_ATTEMPTS) {
                // Hard cap reached: stop touching the SDK entirely, fail fast.
                fireExhausted = true;
            } else {
                // Init in progress, or idle but attempts remain: enqueue the callback.
                if (callback != null) {
                    // A caller that joins a running init shares that init's outcome. Its own
                    // app_id is not used; the id of the call that started the init applies.
                    mPendingCallbacks.add(callback);
                }
                if (!mInitializing) {
                    // Idle & attempts remain: this thread kicks off real init.
                    mInitializing = true;
                    // Only real starts are counted. Example: after ten inits that each fail, the
                    // eleventh call is idle with mInitAttempts at 10 and gets the limit error
                    // without reaching the SDK.
                    mInitAttempts++;
                    mAppId = effectiveAppId;
                    startInit = true;
                }
            }
        }

        if (fireSuccess) {
            notifySuccess(callback);
            return;
        }
        if (fireExhausted) {
            // Never enqueued, so no loop/state reset needed -- fail just this callback.
            notifyFail(callback, "AdSurge SDK init attempts exceeded limit ("
                + MAX_INIT_ATTEMPTS + ").");
            return;
        }
        // Reached when this call only queued its callback behind an init another call started.
        if (!startInit) {
            // Already mid-init: the register-time callbacks will fire once the current task completes.
            return;
        }

        Log.d(TAG, "AdSurgeInitManager initSDK: appId = " + effectiveAppId);

        // Real init -- only the thread holding mInitializing==true gets here, so no duplicates.
        AdSurgeAdSdkInitConfig config = new AdSurgeAdSdkInitConfig.Builder()
                .setContext(appContext)
                .setAppId(effectiveAppId)
                .build();

        // Both listener paths end in notifyResult, which is the only place mInitializing is
        // cleared. An SDK that never calls back would leave every later caller queued.
        AdSurgeAdSdk.getInstance().init(config, new OnStartListener() {
            @Override
            public void onStartComplete() {
                Log.d(TAG, "AdSurgeInitManager onStartComplete: AdSurge SDK init success");
                notifyResult(true, null);
            }

            @Override
            public void onStartFailed(AdSurgeAdError error) {
                // A non-null error is reported as "code|message"; a null error gets a fixed
                // message.
                String errorMsg = error == null ? "AdSurge SDK init failed."
                    : error.getErrorCode() + "|" + error.getErrorMsg();
                Log.e(TAG, "AdSurgeInitManager onStartFailed: " + errorMsg);
                notifyResult(false, errorMsg);
            }
        });
    }

    private void notifySuccess(InitCallback callback) {
        if (callback != null) {
            callback.onInitSuccess();
        }
    }

    private void notifyFail(InitCallback callback, String error) {
        Log.e(TAG, "AdSurgeInitManager AdSurge SDK init fail: " + error);
        if (callback != null) {
            callback.onInitFailed(error);
        }
    }

    /**
     * Swap under the lock, fire the snapshot outside it. Callbacks enqueued
     * during init are fired by this same method, and those arriving afterwards see
     * mInitialized already set and are handled by the branches in initSDK.
     */
    private void notifyResult(boolean isSuccess, String error) {
        final List<InitCallback> toFire;
        synchronized (mLock) {
            mInitializing = false;
            // A failure stores false, so the next initSDK finds the manager idle and starts
            // another attempt if the cap allows.
            mInitialized = isSuccess;
            // The queue is copied and cleared under the lock and the copy is fired after release.
            // A callback that calls initSDK again therefore lands in a fresh queue and never
            // changes the list being iterated.
            toFire = new ArrayList<>(mPendingCallbacks);
            mPendingCallbacks.clear();
        }

        for (InitCallback callback : toFire) {
            if (callback == null) {
                continue;
            }
            if (isSuccess) {
                callback.onInitSuccess();
            } else {
                callback.onInitFailed(error);
            }
        }
    }

    /** Whether the SDK underlying layer is initialized. */
    public boolean isInitialized() {
        // Read without mLock; the field is volatile, so the latest outcome is visible from any
        // thread.
        return mInitialized;
    }
}
