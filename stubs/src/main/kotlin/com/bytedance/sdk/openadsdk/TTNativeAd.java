// Stand-in for the ByteDance CSJ native ad (com.bytedance.sdk.openadsdk.TTNativeAd): the fields
// of a placeholder creative and the show report once the app's own view for it is attached.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class TTNativeAd {
    final MediationBaseManager manager;
    final Activity activity;
    TTAdDislike.DislikeInteractionCallback dislike;

    TTNativeAd(MediationBaseManager manager, Activity activity) {
        this.manager = manager;
        this.activity = activity;
    }

    public interface AdInteractionListener {
        void onAdClicked(View view, TTNativeAd ad);
        void onAdCreativeClick(View view, TTNativeAd ad);
        void onAdShow(TTNativeAd ad);
    }

    /** The download compliance fields; the stand-in creative is not a download ad. */
    public static final class ComplianceInfo {
        public String getAppName() { return null; }
        public String getDeveloperName() { return null; }
        public String getAppVersion() { return null; }
        public String getPrivacyUrl() { return null; }
        public String getPermissionUrl() { return null; }
        public Map<String, String> getPermissionsMap() { return null; }
        public String getFunctionDescUrl() { return null; }
        public String getRegNumber() { return null; }
        public String getRegUrl() { return null; }
    }

    public MediationBaseManager getMediationManager() { return manager; }
    public String getSource() { return "stand-in"; }
    public Bitmap getAdLogo() { return null; }
    public String getTitle() { return "广告"; }
    public String getDescription() { return "stand-in creative"; }
    /** 3: one large image. */
    public int getImageMode() { return 3; }
    /**
     * This stub returns a list holding one plain Object, unlike the real SDK, which returns image
     * descriptors with a URL and size.
     */
    public List<Object> getImageList() { return Collections.singletonList(new Object()); }
    /** 3: opens a page (not a download). */
    public int getInteractionType() { return 3; }
    public String getButtonText() { return "查看详情"; }
    public ComplianceInfo getComplianceInfo() { return null; }

    public void setDislikeCallback(Activity activity, TTAdDislike.DislikeInteractionCallback value) { dislike = value; }

    /**
     * The image views and the dislike view are ignored in this stub, and the dislike callback is
     * never called, unlike the real SDK, which opens its dislike dialog from that view.
     */
    public void registerViewForInteraction(ViewGroup container, List<View> images, List<View> clicks, List<View> creatives, View dislikeView, AdInteractionListener listener) {
        container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean reported;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (reported || listener == null) return;
                reported = true;
                StandInAdNetwork.post(() -> { if (manager.isReady()) listener.onAdShow(TTNativeAd.this); });
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
        for (View view : clicks) view.setOnClickListener(v -> listener.onAdClicked(v, this));
        for (View view : creatives) view.setOnClickListener(v -> listener.onAdCreativeClick(v, this));
    }

    public void destroy() { manager.destroy(); }
}
