/*
 * Stand-in for the game's background service (it belongs to the engine, not rebuilt):
 * the launcher starts it before the game; it only keeps running.
 */
package com.pelredor.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public class SService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("sog_debug", "SService started");
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
