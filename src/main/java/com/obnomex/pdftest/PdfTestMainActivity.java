/*
 * Hosts the archive fragment in main_container. It adds the fragment only on first creation,
 * because after a recreation the fragment manager restores the fragment itself.
 */
package com.obnomex.pdftest;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obnomex.landeszeitung.R;

public class PdfTestMainActivity extends PdfTestActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdftest_act_main);
		FragmentManager fm = getSupportFragmentManager();
		if (savedInstanceState == null) {
			FragmentTransaction trans = fm.beginTransaction();
			trans.add(R.id.main_container, new PdfTestArchivFragment());
			trans.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
