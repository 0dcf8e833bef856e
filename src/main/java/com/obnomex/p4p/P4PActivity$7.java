package com.obnomex.p4p;

import android.content.DialogInterface;

/**
 * Cancelling the dialog finishes only this activity, leaving the process running.
 */
class P4PActivity$7 implements DialogInterface.OnCancelListener {
    final P4PActivity activity;

    P4PActivity$7(P4PActivity p4PActivity) {
        this.activity = p4PActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.finish();
    }
}
