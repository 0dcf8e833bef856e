package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Base for tasks that take no input and report success as a Boolean.
 */
public abstract class P4PSimpleAsyncTask<_PARAMS, _PROGRESS, _RESULT> extends AsyncTask<_PARAMS, _PROGRESS, _RESULT>
{
	@Override
	protected _RESULT doInBackground(_PARAMS... params) {
		return computeResult();
	}
	
	/**
	 * The "real" async task.
	 * @return Boolean value whether or not the task has been executed
	 * successfully.
	 */
	protected abstract _RESULT computeResult();

	/**
     * In contrast to {@code execute}, this method starts the {@code AsyncTask}
     * on the executor provided by the application.
     */
	@SuppressWarnings("unchecked")
	public void startTask() {
		// Runs on the app's scheduled executor instead of the default AsyncTask executor.
		executeOnExecutor(App.getScheduledExecutor(), (_PARAMS[]) null);
	}

}
