package com.obnomex.util.gui;

import android.app.Activity;
import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * A task bound to an activity: it can be handed to runOnUiThread or View.post, and runs its
 * hook on the UI thread only while the attached activity is alive.
 */
public abstract class UITask implements Runnable {

    private WeakReference<Activity> activityRef;

    /**
     * Binds the task to the activity it works on; the activity is held weakly.
     */
    public void attach(Activity activity) {
        // A later attach replaces the earlier activity.
        activityRef = new WeakReference<>(activity);
    }

    @Override
    public void run() {
        Activity activity = (activityRef != null) ? activityRef.get() : null;
        // Not attached, gone or finishing: the task is dropped.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Called from a background thread: hand over to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Posts this same task, so the activity is checked again on the UI thread before
            // perform runs.
            activity.runOnUiThread(this);
            return;
        }
        perform();
    }

    /**
     * The work, run on the UI thread.
     */
    protected abstract void perform();
}
