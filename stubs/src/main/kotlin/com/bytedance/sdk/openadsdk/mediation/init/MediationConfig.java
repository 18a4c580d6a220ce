// Stand-in for GroMore's init options (com.bytedance.sdk.openadsdk.mediation.init.MediationConfig).
package com.bytedance.sdk.openadsdk.mediation.init;

import java.util.Map;

public final class MediationConfig {
    private MediationConfig() {}

    public static final class Builder {
        boolean https;
        Map<String, Object> localExtra;

        public Builder setHttps(boolean value) { https = value; return this; }
        public Builder setLocalExtra(Map<String, Object> value) { localExtra = value; return this; }
        /**
         * build drops these values; the SDK's config keeps them.
         */
        public MediationConfig build() { return new MediationConfig(); }
    }
}
