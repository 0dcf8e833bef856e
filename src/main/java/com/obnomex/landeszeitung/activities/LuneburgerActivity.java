/*
 * Common base for the app's screens: after the parent's setup it locks the screen to portrait when
 * isTablet2() reports true, then attaches an LZPopupRatingManager bound to this activity.
 */
package com.obnomex.landeszeitung.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.obnomex.landeszeitung.LZPopupRatingManager;
import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.uilib.P4PPopupRatingManager;

public class LuneburgerActivity extends P4PActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (LuneburgerApp.getInstance2().isTablet2()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		P4PPopupRatingManager.attach(this, new LZPopupRatingManager(this));
	}

}
