// Stand-in for the Meishu ad SDK's config (com.meishu.sdk.core.MSAdConfig), bundled as a GroMore
// adapter: only the privacy controller the app overrides. No real SDK, no network.
package com.meishu.sdk.core;

import android.location.Location;

public final class MSAdConfig {
    private MSAdConfig() {}

    public abstract static class CustomController {
        public boolean isCanUseAndroidId() { return true; }
        public String getAndroidId() { return null; }
        public String getMacAddress() { return null; }
        public boolean canUseMacAddress() { return true; }
        public boolean canUseStoragePermission() { return true; }
        public boolean isStorageCollectEnable() { return true; }
        public boolean isCanUseLocation() { return true; }
        public Location getLocation() { return null; }
        public boolean isCanUsePermissionRecordAudio() { return true; }
        public boolean isCanUseImsi() { return true; }
        public boolean isCanUsePhoneState() { return true; }
        public boolean isCanUseWifiState() { return true; }
        public String getOaid() { return null; }
        public boolean canReadInstalledPackages() { return true; }
        public boolean isCsjUsePhoneState() { return true; }
        public String getDevImei() { return null; }
    }
}
