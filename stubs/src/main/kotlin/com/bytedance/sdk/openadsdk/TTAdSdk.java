// Stand-in for the ByteDance CSJ / GroMore SDK entry point (com.bytedance.sdk.openadsdk.TTAdSdk):
// init keeps the configuration, start reports success once init took a config with an app id.
// No real SDK, no network.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.content.Context;

public final class TTAdSdk {
    private TTAdSdk() {}

    static volatile TTAdConfig config;
    static volatile boolean started;

    public interface Callback {
        void success();
        void fail(int code, String message);
    }

    public static final class AdManager {
        AdManager() {}

        public TTAdNative createAdNative(Activity activity) {
            return new TTAdNative(activity);
        }
    }

    private static final AdManager manager = new AdManager();

    public static boolean init(Context context, TTAdConfig value) {
        if (context == null || value == null || value.getAppId() == null || value.getAppId().isEmpty()) return false;
        config = value;
        return true;
    }

    public static void start(Callback callback) {
        StandInAdNetwork.post(() -> {
            if (config == null) {
                callback.fail(4000, "init was not called");
            } else {
                started = true;
                callback.success();
            }
        });
    }

    public static AdManager getAdManager() {
        return manager;
    }
}
