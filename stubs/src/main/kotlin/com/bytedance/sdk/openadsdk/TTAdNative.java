// Stand-in for the ByteDance CSJ / GroMore ad loader (com.bytedance.sdk.openadsdk.TTAdNative):
// every load answers on the main thread through the listener the app passes, with one
// placeholder ad or with the stand-in network's error (see StandInAdNetwork).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class TTAdNative {
    private final Activity activity;

    TTAdNative(Activity activity) {
        this.activity = activity;
    }

    public interface CSJSplashAdListener {
        void onSplashLoadSuccess(CSJSplashAd ad);
        void onSplashLoadFail(CSJAdError error);
        void onSplashRenderSuccess(CSJSplashAd ad);
        void onSplashRenderFail(CSJSplashAd ad, CSJAdError error);
    }

    public interface FullScreenVideoAdListener {
        void onError(int code, String message);
        void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad);
        void onFullScreenVideoCached();
        void onFullScreenVideoCached(TTFullScreenVideoAd ad);
    }

    public interface NativeExpressAdListener {
        void onError(int code, String message);
        void onNativeExpressAdLoad(List<TTNativeExpressAd> ads);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
        void onRewardVideoCached(TTRewardVideoAd ad);
    }

    public interface FeedAdListener {
        void onError(int code, String message);
        void onFeedAdLoad(List<TTFeedAd> ads);
    }

    public interface DrawFeedAdListener {
        void onError(int code, String message);
        void onDrawFeedAdLoad(List<TTDrawFeedAd> ads);
    }

    private static MediationBaseManager manager(AdSlot slot, boolean express) {
        return new MediationBaseManager(slot.getCodeId(), express);
    }

    private static <T> List<T> list(T ad) {
        return new ArrayList<>(Collections.singletonList(ad));
    }

    /**
     * The timeout argument is ignored in this stub, and a filled load always reports render
     * success right after load success; the real loader fetches over the network and fails the
     * request when the timeout runs out.
     */
    public void loadSplashAd(AdSlot slot, CSJSplashAdListener listener, int timeout) {
        boolean filled = StandInAdNetwork.fill(slot);
        StandInAdNetwork.post(() -> {
            if (!filled) {
                listener.onSplashLoadFail(new CSJAdError(StandInAdNetwork.error(), StandInAdNetwork.errorMessage()));
                return;
            }
            CSJSplashAd ad = new CSJSplashAd(manager(slot, false));
            listener.onSplashLoadSuccess(ad);
            listener.onSplashRenderSuccess(ad);
        });
    }

    public void loadFullScreenVideoAd(AdSlot slot, FullScreenVideoAdListener listener) {
        boolean filled = StandInAdNetwork.fill(slot);
        StandInAdNetwork.post(() -> {
            if (!filled) {
                listener.onError(StandInAdNetwork.error(), StandInAdNetwork.errorMessage());
                return;
            }
            TTFullScreenVideoAd ad = new TTFullScreenVideoAd(manager(slot, false));
            listener.onFullScreenVideoAdLoad(ad);
            listener.onFullScreenVideoCached();
            listener.onFullScreenVideoCached(ad);
        });
    }

    public void loadBannerExpressAd(AdSlot slot, NativeExpressAdListener listener) {
        boolean filled = StandInAdNetwork.fill(slot);
        StandInAdNetwork.post(() -> {
            if (!filled) listener.onError(StandInAdNetwork.error(), StandInAdNetwork.errorMessage());
            else listener.onNativeExpressAdLoad(list(new TTNativeExpressAd(manager(slot, true), activity)));
        });
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        boolean filled = StandInAdNetwork.fill(slot);
        StandInAdNetwork.post(() -> {
            if (!filled) {
                listener.onError(StandInAdNetwork.error(), StandInAdNetwork.errorMessage());
                return;
            }
            TTRewardVideoAd ad = new TTRewardVideoAd(manager(slot, false), slot);
            listener.onRewardVideoAdLoad(ad);
            listener.onRewardVideoCached();
            listener.onRewardVideoCached(ad);
        });
    }

    /**
     * The ad count set on the slot is ignored in this stub, which delivers exactly one ad per
     * filled load, unlike the real SDK, which can return several.
     */
    public void loadFeedAd(AdSlot slot, FeedAdListener listener) {
        boolean filled = StandInAdNetwork.fill(slot);
        StandInAdNetwork.post(() -> {
            if (!filled) listener.onError(StandInAdNetwork.error(), StandInAdNetwork.errorMessage());
            else listener.onFeedAdLoad(list(new TTFeedAd(manager(slot, true), activity, slot.getExpressViewAcceptedWidth())));
        });
    }

    public void loadDrawFeedAd(AdSlot slot, DrawFeedAdListener listener) {
        boolean filled = StandInAdNetwork.fill(slot);
        StandInAdNetwork.post(() -> {
            if (!filled) listener.onError(StandInAdNetwork.error(), StandInAdNetwork.errorMessage());
            else listener.onDrawFeedAdLoad(list(new TTDrawFeedAd(manager(slot, true), activity, slot.getExpressViewAcceptedWidth())));
        });
    }
}
