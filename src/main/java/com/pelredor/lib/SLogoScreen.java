/*
 * Shows the logo full screen in a dialog that back and outside touches cannot cancel. show() moves
 * startTime back by lShownTime so the earlier display counts toward the total. When bAutoClose is
 * set, show() also schedules finishLogo for the time that is left. finishLogo moves curState from
 * 1 to 2 only once, then dismisses the dialog and runs done.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.widget.ImageView;

import cn.uc.gamesdk.demo.R;

/**
 * The logo, full screen, for a while: nLogoCount turns of SAT_LOGO_TIME, less the time
 * it was already shown. Then it closes by itself (when bAutoClose) and runs done.
 * curState: 0 made, 1 showing, 2 finished.
 */
public class SLogoScreen extends Dialog {
    public static final long SAT_LOGO_TIME = 2000;
    public int curState = 0;
    public long startTime = 0;
    private final int nLogoCount;
    private final long lShownTime;
    private final boolean bAutoClose;
    private final Runnable done;

    public SLogoScreen(Activity activity, int nLogoCount, long lShownTime, boolean bAutoClose, Runnable done) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.nLogoCount = nLogoCount;
        this.lShownTime = lShownTime;
        this.bAutoClose = bAutoClose;
        this.done = done;
        setCancelable(false);
        ImageView image = new ImageView(activity);
        image.setImageResource(R.drawable.launcher_logo);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setContentView(image);
    }

    @Override
    public void show() {
        // startTime is set as if the logo had appeared lShownTime ms earlier.
        startTime = System.currentTimeMillis() - lShownTime;
        curState = 1;
        super.show();
        if (bAutoClose) {
            // The delay is nLogoCount * 2000 - lShownTime, never below 0; 2 turns with 1500 ms
            // already shown gives 2500 ms. new Handler() binds to the calling thread's looper, so
            // show must run on a looper thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    finishLogo();
                }
            }, Math.max(0, nLogoCount * SAT_LOGO_TIME - lShownTime));
        }
    }

    private void finishLogo() {
        // The state check lets done run at most once, even if finishLogo is reached again.
        if (curState == 1) {
            curState = 2;
            dismiss();
            done.run();
        }
    }
}
