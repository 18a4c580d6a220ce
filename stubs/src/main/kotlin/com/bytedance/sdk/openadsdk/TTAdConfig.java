// Stand-in for the ByteDance CSJ SDK init configuration (com.bytedance.sdk.openadsdk.TTAdConfig):
// a plain holder of what the app sets.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.init.MediationConfig;

public final class TTAdConfig {
    private final Builder values;

    private TTAdConfig(Builder values) {
        this.values = values;
    }

    public String getAppId() { return values.appId; }
    public TTCustomController getCustomController() { return values.controller; }

    public static final class Builder {
        String appId;
        String appName;
        boolean mediation;
        boolean multiProcess;
        boolean debug;
        String data;
        MediationConfig mediationConfig;
        TTCustomController controller;

        public Builder appId(String value) { appId = value; return this; }
        public Builder appName(String value) { appName = value; return this; }
        public Builder useMediation(boolean value) { mediation = value; return this; }
        public Builder supportMultiProcess(boolean value) { multiProcess = value; return this; }
        public Builder debug(boolean value) { debug = value; return this; }
        public Builder data(String value) { data = value; return this; }
        /**
         * Only the app id and the custom controller are read back in this stub; the real SDK
         * applies the other settings when it starts.
         */
        public Builder setMediationConfig(MediationConfig value) { mediationConfig = value; return this; }
        public Builder customController(TTCustomController value) { controller = value; return this; }
        public TTAdConfig build() { return new TTAdConfig(this); }
    }
}
