// Stand-in for the ByteDance CSJ draw (full-height video) feed ad (com.bytedance.sdk.openadsdk.TTDrawFeedAd).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import com.bytedance.sdk.openadsdk.mediation.manager.MediationBaseManager;

public class TTDrawFeedAd extends TTFeedAd {
    private boolean canInterrupt;

    TTDrawFeedAd(MediationBaseManager manager, Activity activity, float width) {
        super(manager, activity, width);
    }

    public void setCanInterruptVideoPlay(boolean value) { canInterrupt = value; }
}
