// Stand-in for the ByteDance CSJ SDK ad request (com.bytedance.sdk.openadsdk.AdSlot): holds what
// the app asks for.
package com.bytedance.sdk.openadsdk;

import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;

public final class AdSlot {
    private final Builder values;

    private AdSlot(Builder values) {
        this.values = values;
    }

    public String getCodeId() { return values.codeId; }
    public int getAdCount() { return values.adCount; }
    public String getUserID() { return values.userId; }
    public float getExpressViewAcceptedWidth() { return values.expressWidth; }
    public float getExpressViewAcceptedHeight() { return values.expressHeight; }
    public MediationAdSlot getMediationAdSlot() { return values.mediation; }

    public static final class Builder {
        String codeId;
        int adCount = 1;
        int orientation;
        int imageWidth;
        int imageHeight;
        float expressWidth;
        float expressHeight;
        String userId;
        MediationAdSlot mediation;

        public Builder setCodeId(String value) { codeId = value; return this; }
        public Builder setAdCount(int value) { adCount = value; return this; }
        public Builder setOrientation(int value) { orientation = value; return this; }
        public Builder setImageAcceptedSize(int width, int height) { imageWidth = width; imageHeight = height; return this; }
        public Builder setExpressViewAcceptedSize(float width, float height) { expressWidth = width; expressHeight = height; return this; }
        public Builder setUserID(String value) { userId = value; return this; }
        public Builder setMediationAdSlot(MediationAdSlot value) { mediation = value; return this; }
        /**
         * Orientation and image size are stored, but nothing in this stub reads them; the real SDK
         * sends them with the ad request.
         */
        public AdSlot build() { return new AdSlot(this); }
    }
}
