// Stand-in for GroMore's request options (com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot):
// holds what the app sets.
package com.bytedance.sdk.openadsdk.mediation.ad;

import java.util.HashMap;
import java.util.Map;

public final class MediationAdSlot {
    private final Builder values;

    private MediationAdSlot(Builder values) {
        this.values = values;
    }

    public String getRewardName() { return values.rewardName; }
    public int getRewardAmount() { return values.rewardAmount; }
    public Map<String, Object> getExtraObject() { return values.extras; }

    public static final class Builder {
        boolean muted;
        float volume;
        boolean bidNotify;
        boolean closeButton;
        String rewardName;
        int rewardAmount;
        final Map<String, Object> extras = new HashMap<>();

        public Builder setMuted(boolean value) { muted = value; return this; }
        public Builder setVolume(float value) { volume = value; return this; }
        public Builder setBidNotify(boolean value) { bidNotify = value; return this; }
        public Builder setAllowShowCloseBtn(boolean value) { closeButton = value; return this; }
        public Builder setExtraObject(String key, Object value) { extras.put(key, value); return this; }
        public Builder setRewardName(String value) { rewardName = value; return this; }
        public Builder setRewardAmount(int value) { rewardAmount = value; return this; }
        /**
         * Mute, volume, bid notification and close-button settings are stored, but nothing in this
         * stub reads them.
         */
        public MediationAdSlot build() { return new MediationAdSlot(this); }
    }
}
