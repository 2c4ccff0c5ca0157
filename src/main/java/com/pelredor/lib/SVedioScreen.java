/*
 * Plays a video full screen in a dialog that back and outside touches cannot cancel. Completion, a
 * playback error and, when allowed, a touch all end through close. close runs only while the
 * dialog is showing, so done runs once whichever path comes first. suspend and resume pause and
 * restart playback, and resume does nothing once the dialog has closed.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.VideoView;

/**
 * Plays a video full screen; at its end, or when it cannot be played, it closes and runs done.
 * When the user may stop it, a touch runs stopped and ends it the same way.
 */
public class SVedioScreen extends Dialog {
    private final VideoView video;
    private final Runnable done;

    /**
     * done must not be null because close calls it unchecked; stopped may be null.
     */
    public SVedioScreen(Activity activity, Runnable done, String uri, boolean bUserMayStop, final Runnable stopped) {
        super(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        this.done = done;
        setCancelable(false);
        video = new VideoView(activity);
        video.setVideoURI(Uri.parse(uri));
        video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                close();
            }
        });
        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                close();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
        if (bUserMayStop) {
            video.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only ACTION_UP acts, so one tap stops the video once. Returning true
                    // consumes every touch.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        if (stopped != null) {
                            stopped.run();
                        }
                        close();
                    }
                    return true;
                }
            });
        }
        setContentView(video);
    }

    @Override
    public void show() {
        super.show();
        // Playback starts only after the dialog is on screen.
        video.start();
    }

    private void close() {
        // This check makes a second close, e.g. completion after a tap, do nothing.
        if (isShowing()) {
            video.stopPlayback();
            dismiss();
            done.run();
        }
    }

    public void suspend() {
        video.pause();
    }

    public void resume() {
        if (isShowing()) {
            video.start();
        }
    }
}
