// Stand-in for the ad network behind the ByteDance CSJ / GroMore mediation SDK
// (com.bytedance.sdk.openadsdk). It is not the SDK and serves no real ads and makes no network
// calls: every load answers on the main thread with a plain placeholder ad, or with the error set
// in [errorCode]; the record of requests lets a run see what the app asked for.
package com.bytedance.sdk.openadsdk;

import android.os.Handler;
import android.os.Looper;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInAdNetwork {
    private StandInAdNetwork() {}

    /** Non-zero: every load fails with this code (as a network without fill would answer). */
    public static volatile int errorCode = 0;
    /** The code id of every load request, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    /** How long a full-screen or rewarded video plays before it completes. */
    public static volatile long videoMillis = 5_000L;

    static final Handler main = new Handler(Looper.getMainLooper());

    static void post(Runnable action) {
        main.post(action);
    }

    /** Records the request; true when it is filled. */
    static boolean fill(AdSlot slot) {
        requests.add(slot.getCodeId());
        return errorCode == 0 && slot.getCodeId() != null && !slot.getCodeId().isEmpty() && TTAdSdk.started;
    }

    static String errorMessage() {
        return TTAdSdk.started ? "no fill" : "sdk not started";
    }

    static int error() {
        return errorCode != 0 ? errorCode : (TTAdSdk.started ? 20001 : 40000);
    }
}
