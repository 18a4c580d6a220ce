// Stand-in for the ByteDance CSJ feed ad (com.bytedance.sdk.openadsdk.TTFeedAd): an express
// placeholder creative that renders on render() and reports its show once the app attaches it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;
import com.bytedance.sdk.openadsdk.mediation.ad.MediationExpressRenderListener;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTFeedAd extends TTNativeAd {
    private final float width;
    private MediationExpressRenderListener renderListener;
    private VideoAdListener videoListener;
    private View view;

    TTFeedAd(MediationBaseManager manager, Activity activity, float width) {
        super(manager, activity);
        this.width = width > 0f ? width : 320f;
    }

    public interface VideoAdListener {
        void onVideoLoad(TTFeedAd ad);
        void onVideoError(int errorCode, int extraCode);
        void onVideoAdStartPlay(TTFeedAd ad);
        void onVideoAdPaused(TTFeedAd ad);
        void onVideoAdContinuePlay(TTFeedAd ad);
        void onProgressUpdate(long current, long duration);
        void onVideoAdComplete(TTFeedAd ad);
    }

    public void setVideoAdListener(VideoAdListener value) { videoListener = value; }

    public void setExpressRenderListener(MediationExpressRenderListener value) { renderListener = value; }

    public View getAdView() {
        if (view == null && manager.isReady()) {
            View created = StandInCreative.view(activity, "信息流广告", () -> {
                if (renderListener != null && manager.isReady()) renderListener.onAdShow();
            });
            created.setOnClickListener(v -> { if (renderListener != null) renderListener.onAdClick(); });
            view = created;
        }
        return view;
    }

    /** Renders the placeholder at the requested width, 16:9. */
    public void render() {
        // The reported height is always 9/16 of the width (320 wide gives 180) in this stub, not
        // the size the real creative takes when it renders.
        StandInAdNetwork.post(() -> {
            if (renderListener == null) return;
            View adView = getAdView();
            if (adView == null) renderListener.onRenderFail(null, "ad destroyed", 40001);
            else renderListener.onRenderSuccess(adView, width, width * 9f / 16f, false);
        });
    }
}
