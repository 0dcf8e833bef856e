/*
 * Dialog click handler that closes the dialog and reruns the storage usability check, which may
 * post the unmount events again.
 */
package com.obnomex.p4p;

import android.content.DialogInterface;

class DismissAndRecheckListener implements DialogInterface.OnClickListener{
	DismissAndRecheckListener(P4PStorageManager p4PStorageManager){
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		P4PStorageManager.isStorageUsable();
	}
}
