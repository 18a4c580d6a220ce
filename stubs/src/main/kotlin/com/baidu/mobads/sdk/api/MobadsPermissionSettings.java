// Stand-in for the Baidu ad SDK's privacy settings (com.baidu.mobads.sdk.api.MobadsPermissionSettings),
// bundled as a GroMore adapter: only the switches the app sets. No real SDK, no network.
package com.baidu.mobads.sdk.api;

public final class MobadsPermissionSettings {
    private MobadsPermissionSettings() {}

    private static volatile boolean location = true;
    private static volatile boolean storage = true;
    private static volatile boolean oaid = true;
    private static volatile boolean deviceInfo = true;
    private static volatile boolean appUpdate = true;
    private static volatile boolean runningApp = true;
    private static volatile boolean limitPersonalAds;

    public static void setPermissionLocation(boolean value) { location = value; }
    public static void setPermissionStorage(boolean value) { storage = value; }
    public static void setPermissionOAID(boolean value) { oaid = value; }
    public static void setPermissionDeviceInfo(boolean value) { deviceInfo = value; }
    public static void setPermissionAppUpdate(boolean value) { appUpdate = value; }
    public static void setPermissionRunningApp(boolean value) { runningApp = value; }
    public static void setLimitPersonalAds(boolean value) { limitPersonalAds = value; }
    public static boolean getLimitPersonalAds() { return limitPersonalAds; }
}
