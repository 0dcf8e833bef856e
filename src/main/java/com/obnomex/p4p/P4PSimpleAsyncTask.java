package com.obnomex.p4p;

import android.os.AsyncTask;

/**
 * Base for tasks that take no input and report success as a Boolean.
 */
public abstract class P4PSimpleAsyncTask extends AsyncTask<Void, Void, Boolean>
{
	@Override
	protected Boolean doInBackground(Void... params) {
		return computeResult();
	}
	
	/**
	 * The "real" async task.
	 * @return Boolean value whether or not the task has been executed
	 * successfully.
	 */
	protected abstract Boolean computeResult();

	/**
     * In contrast to {@code execute}, this method starts the {@code AsyncTask}
     * on the executor provided by the application.
     */
	public void startTask() {
		// Runs on the app's scheduled executor instead of the default AsyncTask executor.
		executeOnExecutor(App.getScheduledExecutor(), (Void[]) null);
	}

}
