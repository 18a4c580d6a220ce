// Stand-in for the ByteDance CSJ express (banner) ad (com.bytedance.sdk.openadsdk.TTNativeExpressAd):
// a placeholder view that reports render and show once the app attaches it.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.view.View;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class TTNativeExpressAd {
    private final MediationBaseManager manager;
    private final Activity activity;
    private ExpressAdInteractionListener listener;
    private TTAdDislike.DislikeInteractionCallback dislike;
    private View view;

    TTNativeExpressAd(MediationBaseManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    public interface ExpressAdInteractionListener {
        void onAdClicked(View view, int type);
        void onAdShow(View view, int type);
        void onRenderFail(View view, String message, int code);
        void onRenderSuccess(View view, float width, float height);
    }

    public MediationBaseManager getMediationManager() { return manager; }

    public void setExpressInteractionListener(ExpressAdInteractionListener value) { listener = value; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback value) { dislike = value; }

    /**
     * This stub reports render success at a fixed 320 by 50 once the view is attached, without a
     * render() call.
     */
    public View getExpressAdView() {
        if (view == null && manager.isReady()) {
            View created = StandInCreative.view(activity, "横幅广告", () -> {
                if (listener == null || !manager.isReady()) return;
                listener.onRenderSuccess(view, 320f, 50f);
                listener.onAdShow(view, 1);
            });
            created.setOnClickListener(v -> { if (listener != null) listener.onAdClicked(v, 1); });
            view = created;
        }
        return view;
    }

    public void destroy() {
        manager.destroy();
        view = null;
    }
}
