// Stand-in for the creatives of the ByteDance CSJ / GroMore SDK: a plain labelled view in place of
// a real ad, which reports its impression once it is attached to a window, and a plain dialog in
// place of the SDK's full-screen video activity. No real ads, no network.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

final class StandInCreative {
    private StandInCreative() {}

    /** A placeholder creative; [onShown] runs once, after the view is first attached. */
    static View view(Context context, String label, Runnable onShown) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setBackgroundColor(Color.LTGRAY);
        view.setTextColor(Color.DKGRAY);
        view.setContentDescription(label);
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            private boolean reported;

            @Override
            public void onViewAttachedToWindow(View v) {
                if (reported || onShown == null) return;
                reported = true;
                StandInAdNetwork.post(onShown);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {}
        });
        return view;
    }

    /**
     * Plays a stand-in video in a full-screen dialog: [onShow] when it opens, [onComplete] after
     * [StandInAdNetwork.videoMillis], [onClose] when the user closes it (back or dismiss).
     */
    static void play(Activity activity, String label, Runnable onShow, Runnable onComplete, Runnable onClose) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(view(activity, label, null));
        Runnable complete = () -> {
            if (dialog.isShowing()) onComplete.run();
        };
        dialog.setOnShowListener(d -> {
            onShow.run();
            StandInAdNetwork.main.postDelayed(complete, StandInAdNetwork.videoMillis);
        });
        dialog.setOnDismissListener(d -> {
            StandInAdNetwork.main.removeCallbacks(complete);
            onClose.run();
        });
        dialog.show();
    }
}
