package com.obnomex.p4p;

import com.obnomex.util.gui.UITask;

/**
 * Waits delayMillis on the calling thread, then posts the task to the UI thread; an interrupt
 * skips the task.
 */
class P4PActivity$10 implements Runnable {
    final P4PActivity activity;
    final UITask task;
    final int delayMillis;

    P4PActivity$10(P4PActivity p4PActivity, int i, UITask uITask) {
        this.activity = p4PActivity;
        this.delayMillis = i;
        this.task = uITask;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(this.delayMillis);
            this.activity.runOnUiThread(this.task);
        } catch (Throwable th) {
        }
    }
}
