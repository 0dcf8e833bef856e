/*
 * Receives callbacks when a theme updates, is removed, or refreshing completes.
 */
package com.obnomex.landeszeitung.xmlfeatures;

public interface ThemenMonitorManagerListener {

    public void onThemeUpdated(Theme maybeUpdated);
    public void onRefreshDone();
	void onThemeRemoved(Theme deleted);
}
