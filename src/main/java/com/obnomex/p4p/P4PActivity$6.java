package com.obnomex.p4p;

import android.content.DialogInterface;

/**
 * Dialog button handler that finishes only this activity, leaving the process running.
 */
class P4PActivity$6 implements DialogInterface.OnClickListener {
    final P4PActivity activity;

    P4PActivity$6(P4PActivity p4PActivity) {
        this.activity = p4PActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.finish();
    }
}
