/*
 * Base reader activity that ties a storage monitor to the activity's visible lifetime: the monitor
 * is created in onCreate, enabled in onStart and disabled in onStop, relying on Android running
 * onCreate before onStart.
 */
package com.obnomex.p4p.compat;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obnomex.p4p.P4PStorageManager;

public class P4PPdfReaderBaseActivityBase extends AppCompatActivity {

    protected P4PStorageManager.ActivityStorageMonitor activityStorageMonitor;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.activityStorageMonitor = P4PStorageManager.createActivityMonitor(this);
    }

    @Override protected void onStart() {
        super.onStart();
        activityStorageMonitor.enable();

    }

    @Override protected void onStop() {
        super.onStop();
        activityStorageMonitor.disable();
    }
}
