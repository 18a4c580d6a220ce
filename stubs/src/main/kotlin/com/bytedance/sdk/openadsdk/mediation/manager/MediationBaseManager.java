// Stand-in for the GroMore mediation manager of an ad
// (com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager): reports the one stand-in
// network that filled the ad, and tracks readiness, pause and destroy.
package com.bytedance.sdk.openadsdk.mediation.manager;

import java.util.Collections;
import java.util.List;

public class MediationBaseManager {
    private final MediationAdEcpmInfo winner;
    private final boolean express;
    private boolean ready = true;
    private boolean paused;

    public MediationBaseManager(String codeId, boolean express) {
        // Each ad here claims a pangle fill at a fixed eCPM of 100; the SDK reports the real
        // winning network and price.
        this.winner = new MediationAdEcpmInfo("pangle", codeId, "100", 1);
        this.express = express;
    }

    public List<MediationAdLoadInfo> getAdLoadInfo() {
        return Collections.singletonList(new MediationAdLoadInfo(winner.getSdkName(), winner.getSlotId(), 0));
    }

    public MediationAdEcpmInfo getShowEcpm() { return ready ? winner : null; }
    public MediationAdEcpmInfo getBestEcpm() { return winner; }
    public List<MediationAdEcpmInfo> getMultiBiddingEcpm() { return Collections.singletonList(winner); }
    public boolean isReady() { return ready; }
    public boolean isExpress() { return express; }
    public boolean isPaused() { return paused; }
    public void destroy() { ready = false; }
    public void onPause() { paused = true; }
    public void onResume() { paused = false; }
}
