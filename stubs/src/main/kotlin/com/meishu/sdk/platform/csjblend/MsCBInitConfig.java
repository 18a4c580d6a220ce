// Stand-in for the Meishu ad SDK's CSJ-blend init settings
// (com.meishu.sdk.platform.csjblend.MsCBInitConfig): only the switches the app sets. No real SDK.
package com.meishu.sdk.platform.csjblend;

import com.meishu.sdk.core.MSAdConfig;

public final class MsCBInitConfig {
    private MsCBInitConfig() {}

    private static volatile boolean oaid;
    private static volatile boolean installBroadcast = true;
    private static volatile boolean bootId = true;
    private static volatile boolean personalRecommend = true;
    private static volatile int secure;
    private static volatile MSAdConfig.CustomController controller;

    public static void setEnableOaid(boolean value) { oaid = value; }
    public static void setEnableInstallBroadcast(boolean value) { installBroadcast = value; }
    public static void setEnableBootId(boolean value) { bootId = value; }
    public static void setEnablePersonalRecommend(boolean value) { personalRecommend = value; }
    public static void setSecure(int value) { secure = value; }
    public static void setCustomController(MSAdConfig.CustomController value) { controller = value; }
    public static MSAdConfig.CustomController getCustomController() { return controller; }
}
