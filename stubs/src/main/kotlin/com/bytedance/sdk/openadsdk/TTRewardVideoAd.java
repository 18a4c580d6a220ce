// Stand-in for the ByteDance CSJ rewarded video ad (com.bytedance.sdk.openadsdk.TTRewardVideoAd):
// plays a placeholder video in a dialog and, once it completes, grants the reward named in the
// request.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.os.Bundle;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationAdSlot;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class TTRewardVideoAd {
    private final MediationBaseManager manager;
    private final AdSlot slot;
    private RewardAdInteractionListener listener;

    TTRewardVideoAd(MediationBaseManager manager, AdSlot slot) {
        this.manager = manager;
        this.slot = slot;
    }

    public interface RewardAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onVideoError();
        void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg);
        void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo);
        void onSkippedVideo();
    }

    public MediationBaseManager getMediationManager() { return manager; }

    public void setRewardAdInteractionListener(RewardAdInteractionListener value) { listener = value; }

    /**
     * In this stub the reward name and amount come from the request's mediation slot, and the
     * reward is granted only when the placeholder plays for the full video time; closing earlier
     * gives none.
     */
    public void showRewardVideoAd(Activity activity) {
        if (!manager.isReady()) throw new IllegalStateException("ad destroyed");
        RewardAdInteractionListener l = listener;
        MediationAdSlot mediation = slot.getMediationAdSlot();
        String name = mediation == null ? null : mediation.getRewardName();
        int amount = mediation == null ? 0 : mediation.getRewardAmount();
        StandInCreative.play(activity, "激励视频",
            () -> { if (l != null) l.onAdShow(); },
            () -> {
                if (l == null) return;
                l.onVideoComplete();
                l.onRewardVerify(true, amount, name, 0, null);
                Bundle extra = new Bundle();
                extra.putString("reward_name", name);
                extra.putInt("reward_amount", amount);
                l.onRewardArrived(true, 0, extra);
            },
            () -> { if (l != null) l.onAdClose(); });
    }
}
