/*
 * Stand-in for the game's own activity: the native engine that runs in it is not rebuilt.
 * It marks that the game was entered, so that a second launcher stops, and shows a plain screen.
 */
package com.pelredor.lib;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class SNativeActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SUtility.bNativeEntered = true;
        Log.d("sog_debug", "game started: LogoShow=" + getIntent().getIntExtra("LogoShow", 0)
                + " LogoState=" + getIntent().getIntExtra("LogoState", 0)
                + " LogoTime=" + getIntent().getLongExtra("LogoTime", 0));
        TextView view = new TextView(this);
        view.setText(getApplicationInfo().loadLabel(getPackageManager()));
        setContentView(view);
    }
}
