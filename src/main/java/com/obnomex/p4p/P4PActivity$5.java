package com.obnomex.p4p;

import android.content.DialogInterface;

/**
 * Cancelling the dialog ends the whole app through exitApp, same as its button.
 */
class P4PActivity$5 implements DialogInterface.OnCancelListener {
    final P4PActivity activity;

    P4PActivity$5(P4PActivity p4PActivity) {
        this.activity = p4PActivity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.exitApp();
    }
}
