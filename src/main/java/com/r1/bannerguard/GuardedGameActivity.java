/*
 * Connects a GameActivity to AdLaunchGuard: it reports resume and pause, passes each touch to the
 * guard before normal dispatch, and runs activity starts past the guard. An allowed start goes
 * through a static wrapper that logs the call, drops a null intent and reaches the superclass
 * through a private helper. A blocked start does nothing.
 */
package com.r1.bannerguard;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import com.google.androidgamesdk.GameActivity;
import com.safedk.android.utils.Logger;

/**
 * GameActivity subclass that feeds touches and resume/pause state to
 * {@link AdLaunchGuard} and drops the activity starts it blocks.
 */
public class GuardedGameActivity extends GameActivity {

    /**
     * A static method cannot call super, so the cast instance's private helper does it. The
     * wrapper returns false for a null intent without calling the platform.
     */
    public static void safedk_GameActivity_startActivityForResult(GameActivity activity,
            Intent intent, int requestCode, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/google/androidgamesdk/GameActivity;->startActivityForResult(Landroid/content/Intent;ILandroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        ((GuardedGameActivity) activity).superStartActivityForResult(intent, requestCode, options);
    }

    public static boolean safedk_GameActivity_startActivityIfNeeded(GameActivity activity,
            Intent intent, int requestCode, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Lcom/google/androidgamesdk/GameActivity;->startActivityIfNeeded(Landroid/content/Intent;ILandroid/os/Bundle;)Z");
        if (intent == null) {
            return false;
        }
        return ((GuardedGameActivity) activity).superStartActivityIfNeeded(intent, requestCode, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // On the platform, startActivity calls on an Activity reach this overload, so they are
        // checked here as well.
        if (!AdLaunchGuard.shouldBlock(this, intent)) {
            safedk_GameActivity_startActivityForResult(this, intent, requestCode, options);
        }
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        // A blocked launch returns true without starting anything, so the caller acts as if the
        // activity had been started.
        return AdLaunchGuard.shouldBlock(this, intent)
            || safedk_GameActivity_startActivityIfNeeded(this, intent, requestCode, options);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered after super.onResume, so the guard starts judging launches only once the
        // activity has resumed.
        AdLaunchGuard.onGameResumed(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so launches from then on find no resumed game and are
        // allowed.
        AdLaunchGuard.onGamePaused();
        super.onPause();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The touch is recorded before dispatch. An ad click handled inside
        // super.dispatchTouchEvent then already sees the fresh timestamp when it launches.
        AdLaunchGuard.onTouch(this, event);
        return super.dispatchTouchEvent(event);
    }

    private void superStartActivityForResult(Intent intent, int requestCode, Bundle options) {
        super.startActivityForResult(intent, requestCode, options);
    }

    private boolean superStartActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        return super.startActivityIfNeeded(intent, requestCode, options);
    }
}
