/*
 * Android service that hands a binder stub to binding clients and, through START_STICKY, asks to
 * be recreated if the system kills it while started.
 */
package com.obnomex.p4p.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CloudBookmarksService extends Service {

    private final ICloudBookmarksServiceInterface$Stub binder = new ICloudBookmarksServiceInterface$Stub() {

    };

    @Override public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

}
