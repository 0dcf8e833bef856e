package com.obnomex.p4p;

import com.obnomex.util.gui.UITask;

/**
 * Runs onStateReady on the UI thread, and only for a non-null state.
 */
class P4PActivity$11 extends UITask {
    final P4PActivity activity;
    final AppState state;

    P4PActivity$11(P4PActivity p4PActivity, AppState appState) {
        this.activity = p4PActivity;
        this.state = appState;
    }

    @Override
    protected void perform() {
        if (this.state != null) {
            this.activity.onStateReady(this.state);
        }
    }
}
