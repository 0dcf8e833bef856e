/*
 * Relays navigation drawer events to MainActivity: the slide position sets the overlay's opacity,
 * and the fully opened and closed states are passed to the navigation drawer fragment.
 */
package com.obnomex.landeszeitung.listeners;

import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.obnomex.landeszeitung.activities.MainActivity;

public class NavigationDrawerListener implements DrawerLayout.DrawerListener {

    MainActivity activity;

    public NavigationDrawerListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        // DrawerLayout reports 0 when closed and 1 when fully open, so a half-open drawer gives an
        // overlay alpha of 0.5.
        activity.getOverlayView().setAlpha (slideOffset);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // runOnUiThread runs the call at once when already on the UI thread and otherwise posts it
        // there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.getNavigationDrawerFragment().onDrawerOpened();
            }
        });
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        activity.getNavigationDrawerFragment().onDrawerClosed();
    }

}
