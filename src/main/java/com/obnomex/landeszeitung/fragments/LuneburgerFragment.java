/*
 * Base fragment for the app's screens. It restores and saves Icepick-annotated state around the
 * lifecycle, exposes the host MainActivity and the app-wide DocSet list, and refreshes the top bar
 * on every resume. Subclasses override handleBackPress to consume back presses; the default here
 * returns false.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;

import com.obnomex.landeszeitung.LuneburgerApp;
import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.landeszeitung.model.DocSet;
import com.obnomex.p4p.P4PFragment;

import icepick.Icepick;

import java.util.List;

public class LuneburgerFragment extends P4PFragment {

	public LuneburgerFragment() {

	}

	public boolean needsPurchase() {
		// A purchase is required exactly when isTablet2() reports false.
		return !LuneburgerApp.getInstance2().isTablet2();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Fields are restored before super.onCreate runs, so they already hold their saved values
		// during the superclass setup.
		Icepick.restoreInstanceState(this, savedInstanceState);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// super.onSaveInstanceState is not called, so only the Icepick-annotated fields are
		// written into outState.
		Icepick.saveInstanceState(this, outState);
	}

	public MainActivity getMainActivity() {
		// The cast throws ClassCastException under any other activity type, and getActivity
		// returns null while the fragment is detached.
		return (MainActivity) getActivity();
	}

	public List<DocSet> getDocSets() {
		return LuneburgerApp.getInstance2().getDocSets();
	}

	public boolean handleBackPress(){
		return false;
	}

	@Override
	public void onResume() {
		super.onResume();
		getMainActivity().updateTopBarVisibility();
	}
}
