// Stand-in for the Tencent GDT (Youlianghui) ad SDK's global settings
// (com.qq.e.comm.managers.setting.GlobalSetting), bundled as a GroMore adapter: only the privacy
// switches the app sets. No real SDK, no network.
package com.qq.e.comm.managers.setting;

import java.util.HashMap;
import java.util.Map;

public final class GlobalSetting {
    private GlobalSetting() {}

    private static volatile boolean deviceId = true;
    private static volatile boolean androidId = true;
    private static volatile boolean installStatus = true;
    private static volatile int personalizedState;
    private static final Map<String, Boolean> privacyInfo = new HashMap<>();

    public static void setAgreeReadDeviceId(boolean value) { deviceId = value; }
    public static void setAgreeReadAndroidId(boolean value) { androidId = value; }
    public static void setEnableCollectAppInstallStatus(boolean value) { installStatus = value; }
    public static void setPersonalizedState(int value) { personalizedState = value; }
    public static int getPersonalizedState() { return personalizedState; }

    public static synchronized void setAgreeReadPrivacyInfo(Map<String, Boolean> value) {
        privacyInfo.clear();
        if (value != null) privacyInfo.putAll(value);
    }
}
