package com.obnomex.p4p;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.landeszeitung.R;

/**
 * Shows the "storage unmounted" dialog on the UI thread: the positive button closes the app, the
 * optional negative button lets the user pick another storage. The dialog is kept in
 * P4PStorageManager.alertDialog so it goes away once the storage is usable again.
 */
class AlertDialogPresenter implements Runnable {
	final Activity activity;
	final String message;
	final String positiveText;
	final String negativeText;

	AlertDialogPresenter(Activity activity, String message, String positiveText, String negativeText) {
		this.activity = activity;
		this.message = message;
		this.positiveText = positiveText;
		this.negativeText = negativeText;
	}

	@Override
	public void run() {
		if (activity.isFinishing())
			return;
		// Only one unmount dialog at a time.
		if (P4PStorageManager.alertDialog != null && P4PStorageManager.alertDialog.isShowing())
			P4PStorageManager.alertDialog.dismiss();

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (activity instanceof P4PActivity)
					((P4PActivity) activity).exitApp();
				else
					activity.finish();
			}
		});
		if (negativeText != null) {
			builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					showStorageOptions();
				}
			});
		}
		P4PStorageManager.alertDialog = builder.create();
		P4PStorageManager.alertDialog.show();
	}

	/**
	 * Lists the mounted storages as radio buttons (each tagged with its Storage); OK migrates to
	 * the checked one, cancel checks the storages again.
	 */
	private void showStorageOptions() {
		P4PStorageManager sm = P4PStorageManager.getInstance();
		P4PStorageManager.StdSorageOptionsDialogView view = sm.new StdSorageOptionsDialogView(activity);
		for (P4PStorageManager.Storage storage : sm.getStorages(false)) {
			if (storage == null || !storage.isMounted())
				continue;
			RadioButton button = new RadioButton(activity);
			button.setText(storage.name);
			button.setTag(storage);
			view.radiogroup.addView(button);
			// Checked before the listener is set: the OK button does not exist yet.
			if (storage.equals(view.curstorage))
				button.setChecked(true);
		}
		view.radiogroup.setOnCheckedChangeListener(view);

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.p4pstorageOptionsDialogTitle);
		builder.setView(view.mainview);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new MigrationChoiceListener(sm, activity, view));
		builder.setNegativeButton(android.R.string.cancel, new DismissAndRecheckListener(sm));
		view.dialog = builder.create();
		view.dialog.setOnShowListener(view);
		view.dialog.show();
	}
}
