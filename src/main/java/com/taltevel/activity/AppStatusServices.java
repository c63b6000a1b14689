/*
 * A started service that refuses binding: onBind returns null, so clients can start and stop it
 * but never bind to it.
 */
package com.taltevel.activity;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while the app's activity lives: MainActivity starts it in onCreate and stops it in
 * onDestroy.
 */
public class AppStatusServices extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
