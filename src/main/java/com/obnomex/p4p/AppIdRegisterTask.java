/*
 * Registers this device under a given app id on a background thread and hands the platform's reply
 * to a listener when it finishes. The new app id is stored, and its payments synced into the abo
 * and archive models, only when both the request and the returned registration report success.
 */
package com.obnomex.p4p;

public class AppIdRegisterTask extends P4PAsyncTask
{
	private String appId;
	private AppIdRegisterTaskListener listener;
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		Platform.PlatformResult res = Platform.registerDevice(
				App.getInstance().getAppState().getMainJson().getRegisterDeviceUrl(),
				appId,
				Settings.getInstance().getHashedAndroidId());

		Platform.AppIdRegisterDeviceResult devres= null;
		if (res.success)
		{
			devres = (Platform.AppIdRegisterDeviceResult) res.data;
			if (devres.success)
			{
				Settings.getInstance().setAppId(devres.appId);
				App.getInstance().syncPurchases(
						devres.payments
						, App.getInstance().getAppState()
						, App.getInstance().getAboModel()
						, App.getInstance().getArchiveModel(),false,true);
			}
		}
		
		// This is null when the request itself failed, so the listener must accept a null result.
		return devres;
	}

	@Override
	protected void onPostExecute(Object result)
	{
		Platform.AppIdRegisterDeviceResult devres = (Platform.AppIdRegisterDeviceResult) result;
		listener.onRegistered(devres);
	}
	
	public AppIdRegisterTask(String testAppId, AppIdRegisterTaskListener listener)
	{
		this.listener = listener;
		this.appId = testAppId;
	}
	
	public interface AppIdRegisterTaskListener
	{
		public void onRegistered(Platform.AppIdRegisterDeviceResult res);
	}
	
}
