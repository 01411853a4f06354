/*
 * Stand-in for the AdSurge ad SDK's start listener, which no registry serves.
 */
package com.adsurge.adn.managers;

import com.adsurge.adn.ads.AdSurgeAdError;

public interface OnStartListener {
    void onStartComplete();

    void onStartFailed(AdSurgeAdError error);
}
