/*
 * Handles the follow-up once a fetched app id is accepted. The background step stores the id,
 * syncs the abo and archive models from the platform, reloads abos and restores purchases. The UI
 * step then sets status 1 on the state and publishes it again.
 */
package com.obnomex.p4p;

public class AppIdOldIdVerifiedTask extends P4PAsyncTask
{
	private AppState state;
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		Settings.getInstance().setAppId(state.appIdResult.appId);
		App.getInstance().syncFromPlatform(state,
				App.getInstance().getAboModel(),
				App.getInstance().getArchiveModel(),
				false,
				true);
		App.getInstance().getAboModel().loadFromState(state);	
		App.getInstance().restorePurchases();
		
		return state;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		AppState newState = (AppState) result;
		
		if (newState == null) return;
		
		newState.setStatusCode(1);
		
		App.getInstance().updateState(newState);
		App.getInstance().onAppInitFinished();
	}
	
	public AppIdOldIdVerifiedTask(AppState state)
	{
		this.state = state;
	}
	
}
