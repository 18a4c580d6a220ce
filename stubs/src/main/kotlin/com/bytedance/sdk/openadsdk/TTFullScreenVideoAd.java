// Stand-in for the ByteDance CSJ full-screen (interstitial) video ad
// (com.bytedance.sdk.openadsdk.TTFullScreenVideoAd): plays a placeholder video in a dialog.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class TTFullScreenVideoAd {
    private final MediationBaseManager manager;
    private FullScreenVideoAdInteractionListener listener;

    TTFullScreenVideoAd(MediationBaseManager manager) {
        this.manager = manager;
    }

    public interface FullScreenVideoAdInteractionListener {
        void onAdShow();
        void onAdVideoBarClick();
        void onAdClose();
        void onVideoComplete();
        void onSkippedVideo();
    }

    public MediationBaseManager getMediationManager() { return manager; }

    public void setFullScreenVideoAdInteractionListener(FullScreenVideoAdInteractionListener value) { listener = value; }

    /**
     * This stub never calls onAdVideoBarClick or onSkippedVideo, because its placeholder dialog
     * offers no skip and no download bar.
     */
    public void showFullScreenVideoAd(Activity activity) {
        if (!manager.isReady()) throw new IllegalStateException("ad destroyed");
        FullScreenVideoAdInteractionListener l = listener;
        StandInCreative.play(activity, "插屏广告",
            () -> { if (l != null) l.onAdShow(); },
            () -> { if (l != null) l.onVideoComplete(); },
            () -> { if (l != null) l.onAdClose(); });
    }
}
