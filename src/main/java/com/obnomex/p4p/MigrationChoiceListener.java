/*
 * Dialog click handler that closes the dialog and starts a primary storage migration from the
 * view's current storage to the storage selected in it.
 */
package com.obnomex.p4p;

import android.app.Activity;
import android.content.DialogInterface;

class MigrationChoiceListener implements DialogInterface.OnClickListener{
	final Activity activity;
	final P4PStorageManager.StdSorageOptionsDialogView view;

	MigrationChoiceListener(P4PStorageManager p4PStorageManager, Activity activity, P4PStorageManager.StdSorageOptionsDialogView view){
		this.activity  = activity;
		this.view = view;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		// The new logic goes into the shared static field before start runs, replacing any earlier
		// migration instance.
		P4PStorageManager.migrationLogic = new P4PStorageManager.PrimaryStorageMigrationLogic();
		P4PStorageManager.migrationLogic.start(activity, view.curstorage, view.newStorage);
	}
}
