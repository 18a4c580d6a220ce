// Stand-in for the ByteDance CSJ splash ad (com.bytedance.sdk.openadsdk.CSJSplashAd): shows a
// placeholder in the app's container, reports the show, and closes after a 5 s countdown.
package com.bytedance.sdk.openadsdk;

import android.view.ViewGroup;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public final class CSJSplashAd {
    private final MediationBaseManager manager;
    private SplashAdListener listener;
    private boolean closed;

    CSJSplashAd(MediationBaseManager manager) {
        this.manager = manager;
    }

    public interface SplashAdListener {
        void onSplashAdShow(CSJSplashAd ad);
        void onSplashAdClick(CSJSplashAd ad);
        void onSplashAdClose(CSJSplashAd ad, int closeType);
    }

    public MediationBaseManager getMediationManager() { return manager; }

    public void setSplashAdListener(SplashAdListener value) { listener = value; }

    public void showSplashView(ViewGroup container) {
        android.view.View view = StandInCreative.view(container.getContext(), "广告", () -> {
            if (listener != null) listener.onSplashAdShow(this);
            // closeType 3: the countdown ran out.
            StandInAdNetwork.main.postDelayed(() -> close(3), 5_000L);
        });
        // closeType 1: the user skipped.
        view.setOnClickListener(v -> {
            if (listener != null) listener.onSplashAdClick(this);
            close(1);
        });
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    private void close(int type) {
        if (closed || !manager.isReady()) return;
        closed = true;
        if (listener != null) listener.onSplashAdClose(this, type);
    }
}
