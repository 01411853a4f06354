/*
 * Stand-in for the AdSurge ad SDK, which no registry serves and which is not rebuilt here. init
 * answers later on the main looper, as the SDK does: complete when the config has a context and an
 * app id that is not blank, failed with an error naming what is missing otherwise. No network.
 */
package com.adsurge.adn.managers;

import android.os.Handler;
import android.os.Looper;

import com.adsurge.adn.ads.AdSurgeAdError;

public final class AdSurgeAdSdk {
    public static final int ERROR_NO_CONTEXT = 1001;
    public static final int ERROR_NO_APP_ID = 1002;

    private static final AdSurgeAdSdk INSTANCE = new AdSurgeAdSdk();

    private AdSurgeAdSdk() {}

    public static AdSurgeAdSdk getInstance() {
        return INSTANCE;
    }

    public void init(AdSurgeAdSdkInitConfig config, OnStartListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (config.context == null) {
                listener.onStartFailed(new AdSurgeAdError(ERROR_NO_CONTEXT, "context is missing"));
            } else if (config.appId == null || config.appId.trim().isEmpty()) {
                listener.onStartFailed(new AdSurgeAdError(ERROR_NO_APP_ID, "app id is missing"));
            } else {
                listener.onStartComplete();
            }
        });
    }
}
