// Stand-in for the ByteDance CSJ SDK privacy controller (com.bytedance.sdk.openadsdk.TTCustomController):
// the app overrides what the SDK may read; the stand-in reads nothing.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationPrivacyConfig;
import java.util.Map;

public abstract class TTCustomController {
    public boolean isCanUseLocation() { return true; }
    public String getAndroidId() { return null; }
    public boolean isCanUseAndroidId() { return true; }
    public String getDevOaid() { return null; }
    public boolean isCanUseWifiState() { return true; }
    public boolean isCanUseWriteExternal() { return true; }
    public boolean isCanUsePermissionRecordAudio() { return true; }
    public boolean isCanUsePhoneState() { return true; }
    public boolean isCanUseMessage() { return true; }
    public boolean alist() { return true; }
    public Map<String, Object> userPrivacyConfig() { return null; }
    public MediationPrivacyConfig getMediationPrivacyConfig() { return null; }
}
