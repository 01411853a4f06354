/*
 * Stand-in for the AdSurge ad SDK's init config, which no registry serves: holds a context and an
 * app id.
 */
package com.adsurge.adn.managers;

import android.content.Context;

public class AdSurgeAdSdkInitConfig {
    final Context context;
    final String appId;

    private AdSurgeAdSdkInitConfig(Builder builder) {
        context = builder.context;
        appId = builder.appId;
    }

    public static class Builder {
        private Context context;
        private String appId;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public AdSurgeAdSdkInitConfig build() {
            return new AdSurgeAdSdkInitConfig(this);
        }
    }
}
