// Stand-in for GroMore's privacy switches (com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig).
package com.bytedance.sdk.openadsdk.mediation.init;

public class MediationPrivacyConfig {
    public boolean isProgrammaticRecommend() { return true; }
    public boolean isLimitPersonalAds() { return false; }
    public boolean isCanUseOaid() { return true; }
}
