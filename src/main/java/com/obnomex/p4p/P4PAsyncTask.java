/*
 * Base AsyncTask whose executeOnAppExecutor runs the task on App's shared scheduled executor.
 */
package com.obnomex.p4p;

import android.os.AsyncTask;

public abstract class P4PAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT> {

	@SuppressWarnings("unchecked")
	public void executeOnAppExecutor(_PARAMS... params) {
		executeOnExecutor(App.getScheduledExecutor(), params);
	}

}
