// Stand-in for GroMore's per-network load result
// (com.bytedance.sdk.openadsdk.mediation.manager.MediationAdLoadInfo).
package com.bytedance.sdk.openadsdk.mediation.manager;

public final class MediationAdLoadInfo {
    private final String adnName;
    private final String mediationRit;
    private final int errCode;

    MediationAdLoadInfo(String adnName, String mediationRit, int errCode) {
        this.adnName = adnName;
        this.mediationRit = mediationRit;
        this.errCode = errCode;
    }

    public String getAdnName() { return adnName; }
    public String getMediationRit() { return mediationRit; }
    public int getErrCode() { return errCode; }
}
