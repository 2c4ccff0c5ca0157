/*
 * Prepare adds a full-size scene image to the given area, hidden and beneath the area's other
 * views. Start makes it visible and raises the comment text, and Stop removes it. Prepare must run
 * before Start and Stop, because both use the fields it sets.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.uc.gamesdk.demo.R;

/**
 * The loading scene shown in the picture area while the launcher works.
 */
public class STinyGame {
    private RelativeLayout area;
    private ImageView scene;
    private TextView comment;

    public void Prepare(Activity activity, Window window, RelativeLayout showArea, TextView commentView) {
        area = showArea;
        comment = commentView;
        scene = new ImageView(activity);
        scene.setImageResource(R.drawable.launcher_scene);
        scene.setScaleType(ImageView.ScaleType.FIT_XY);
        scene.setVisibility(View.INVISIBLE);
        // Index 0 places the scene under the existing children, so they stay drawn above it.
        area.addView(scene, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void Start() {
        scene.setVisibility(View.VISIBLE);
        // This keeps the comment text in front of the scene.
        comment.bringToFront();
    }

    public void Stop() {
        area.removeView(scene);
    }
}
