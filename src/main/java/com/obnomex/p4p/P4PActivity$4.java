package com.obnomex.p4p;

import android.content.DialogInterface;

/**
 * Dialog button handler that ends the whole app through exitApp, not just this activity.
 */
class P4PActivity$4 implements DialogInterface.OnClickListener {
    final P4PActivity activity;

    P4PActivity$4(P4PActivity p4PActivity) {
        this.activity = p4PActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.activity.exitApp();
    }
}
