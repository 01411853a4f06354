/*
 * Applies AdLaunchGuard to activity starts made through the application context. Each start
 * overload asks the guard first and starts nothing when it blocks. Single starts go through static
 * wrappers that log the call, drop a null intent and reach the platform through private helpers.
 * Batches are judged by their last intent only.
 */
package com.r1.bannerguard;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.safedk.android.internal.DexBridge;
import com.safedk.android.utils.Logger;

/**
 * Runs every activity start made through the application context past
 * {@link AdLaunchGuard} and drops the ones it blocks.
 */
public class GuardedApplication extends Application {

    /**
     * Logs the call and then reaches Application.startActivity through the private helper, because
     * a static method cannot call super. A null intent is dropped without starting anything.
     */
    public static void safedk_Application_startActivity(Application application,
            Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        ((GuardedApplication) application).superStartActivity(intent);
    }

    public static void safedk_Application_startActivity(Application application,
            Intent intent, Bundle options) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;Landroid/os/Bundle;)V");
        if (intent == null) {
            return;
        }
        ((GuardedApplication) application).superStartActivity(intent, options);
    }

    /**
     * Only the last intent decides. A null or empty array is never blocked and is passed on to the
     * platform unchanged.
     */
    private boolean shouldBlockAny(Intent[] intents) {
        return intents != null && intents.length > 0
            && AdLaunchGuard.shouldBlock(this, intents[intents.length - 1]);
    }

    @Override
    public void onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/r1/bannerguard/GuardedApplication;->onCreate()V");

        // DexBridge.appClassOnCreateBefore runs before super.onCreate, so it always comes first in
        // application creation.
        DexBridge.appClassOnCreateBefore(this);
        super.onCreate();
    }

    @Override
    public void startActivity(Intent intent) {
        // shouldBlock returns false for a null intent, so a null intent reaches the wrapper and is
        // dropped there.
        if (!AdLaunchGuard.shouldBlock(this, intent)) {
            safedk_Application_startActivity(this, intent);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        if (!AdLaunchGuard.shouldBlock(this, intent)) {
            safedk_Application_startActivity(this, intent, options);
        }
    }

    @Override
    public void startActivities(Intent[] intents) {
        if (!shouldBlockAny(intents)) {
            super.startActivities(intents);
        }
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        if (!shouldBlockAny(intents)) {
            super.startActivities(intents, options);
        }
    }

    /**
     * These helpers give the static wrappers access to the superclass methods.
     */
    private void superStartActivity(Intent intent) {
        super.startActivity(intent);
    }

    private void superStartActivity(Intent intent, Bundle options) {
        super.startActivity(intent, options);
    }
}
