// Stand-in for the Kuaishou ad SDK entry (com.kwad.sdk.api.KsAdSDK), bundled as a GroMore adapter:
// only the privacy switches the app sets. No real SDK, no network.
package com.kwad.sdk.api;

public final class KsAdSDK {
    private KsAdSDK() {}

    private static volatile boolean personal = true;
    private static volatile boolean programmatic = true;

    public static void setPersonalRecommend(boolean value) { personal = value; }
    public static void setProgrammaticRecommend(boolean value) { programmatic = value; }
    public static boolean isPersonalRecommend() { return personal; }
}
