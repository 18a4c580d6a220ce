// Stand-in for the Sigmob ad SDK entry (com.sigmob.windad.WindAds), bundled as a GroMore adapter:
// only the privacy switches the app sets; they are kept and read back. No real SDK, no network.
package com.sigmob.windad;

public final class WindAds {
    private static final WindAds shared = new WindAds();

    private boolean personalized = true;
    private boolean programmatic = true;
    private boolean sensor = true;

    private WindAds() {}

    public static WindAds sharedAds() { return shared; }

    public void setPersonalizedAdvertisingOn(boolean value) { personalized = value; }
    public void setProgrammaticRecommend(boolean value) { programmatic = value; }
    public void setSensorStatus(boolean value) { sensor = value; }
    public boolean isPersonalizedAdvertisingOn() { return personalized; }
}
