/*
 * Restores subscription access on a background task and tells the user how it went. onPreExecute
 * shows the optional progress dialog, doInBackground returns a code (0 success, 1 failure, 2 app
 * id changed), and onPostExecute hides the dialog and, except for code 2, shows a completed or
 * failed alert. In test mode the code depends only on re-fetching the app id; otherwise it is the
 * outcome of a full platform sync.
 */
package com.obnomex.p4p;

import android.app.AlertDialog;

import com.obnomex.landeszeitung.R;
import com.obnomex.landeszeitung.fragments.LuneburgerFragment;
import com.obnomex.landeszeitung.fragments.NavigationDrawerFragment;
import com.obnomex.util.gui.ProgressDialogProvider;

public class P4PRestoreTask extends P4PAsyncTask
{
	
	
	private P4PRestoreTaskListener listener;
	private ProgressDialogProvider progressDialog;
	
	
	@Override
	protected Object doInBackground(Object... params)
	{
		Boolean[] args = (Boolean[]) params;
		App.getInstance().startProcessing(false);
		if (ClientConfig.testMode) {
			Platform.AppIdGetResult appIdRes = App.getInstance().fetchAppId(true);
			if (appIdRes == null)
				return 1;
			
			// A status that is not ok leaves both sameAsStored and changed false, so it ends as
			// code 1.
			if (!appIdRes.sameAsStored) {
				if (appIdRes.changed) {
					if (App.getInstance().getActivity() != null) {
						final Platform.AppIdGetResult result = appIdRes;
						// onAppIdChanged is posted to the UI thread when an activity exists;
						// without one it runs directly on this background thread.
						App.getInstance().getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								App.getInstance().onAppIdChanged(result.appId);
							}
						});
					}
					else {
						App.getInstance().onAppIdChanged(appIdRes.appId);
					}
					return 2;
				}
				else {
					return 1;
				}
			}
			else {
				return 0;
			}		
		} else {
			return App.getInstance().syncFromPlatform(App.getInstance().getAppState(), App.getInstance().getAboModel(), App.getInstance().getArchiveModel(), true, true) ? 0 : 1;	
		}
	}

	@Override
	protected void onPostExecute(Object result) {	
		Integer _result = (Integer)result;
		if (progressDialog != null)
			progressDialog.hideProgressDialog();
		
		// Code 2 shows no alert and triggers no access update.
		if (_result == 2) {
			// don't fetch payments, app id has changed
		}
		else if (listener != null) {
			boolean b = _result == 0;
			// The listener must be a NavigationDrawerFragment; any other implementation makes this
			// cast throw.
			LuneburgerFragment fragment = (NavigationDrawerFragment) listener;
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireActivity());
			builder.setMessage(b ? R.string.abo_restore_comlpeted : R.string.abo_restore_failed);
			builder.setPositiveButton(android.R.string.ok, null);
			builder.create().show();
			if (b)
				App.getInstance().notifyDocAccessUpdated();
		}
		
	}
	
	public P4PRestoreTask(P4PRestoreTaskListener listener, ProgressDialogProvider progressDialog) {
		super();
		this.listener = listener;
		this.progressDialog = progressDialog;
	}
	
	@Override
	protected void onPreExecute() {
		if (progressDialog != null)
			progressDialog.showProgressDialog();
	}
	
	public interface P4PRestoreTaskListener
	{
	
	}

	
	
}
