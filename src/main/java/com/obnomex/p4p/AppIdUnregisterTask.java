/*
 * Unregisters this device from an app id, then fetches the app id again and reports to a listener
 * whether it is unchanged. The request sends the hashed Android id as udid and the given id as
 * appid, and the first element of the JSON array reply must carry status ok. On success the stored
 * app id is cleared before the refetch, and if the refetched id differs from the stored one the
 * app is told of the change.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppIdUnregisterTask extends P4PAsyncTask
{
	private String appId;
	private AppIdUnregisterTaskListener listener;
	
	@Override
	protected Object doInBackground(Object[] params)
	{
		String urlString = App.getInstance().getAppState().getMainJson().getUnregisterDeviceUrl();

		String newAppId = appId;
		String haid = Settings.getInstance().getHashedAndroidId();
		
		Platform.AppIdUnregisterDeviceResult result = null;
		boolean success = false;
		
		try
		{
			result = new Platform.AppIdUnregisterDeviceResult();
			
			HttpHelper.Response<String> jsonResp = HttpHelper.fetch(urlString + "?udid=" + haid + "&appid=" + newAppId);
			if (jsonResp.isSuccess())
			{
				String jsonString = jsonResp.getBody();
				JSONArray jsonArray = new JSONArray(jsonString);
				JSONObject jsonObject = jsonArray.getJSONObject(0);
				result.success = jsonObject.getString("status").equalsIgnoreCase("ok");
				if (!result.success)
					jsonObject.optString("error", "error");
				success = true;
			}
		}
		catch (Throwable t)
		{
			
		}
		
		// A failed fetch, a parse error or a non-ok status returns null, which the listener
		// receives as false.
		if (success && result.success)
		{
			Settings.getInstance().setAppId(null);
			return App.getInstance().fetchAppId(false);
			
		}
		return null;
	}

	
	@Override
	protected void onPostExecute(Object result)
	{
		Platform.AppIdGetResult devres= (Platform.AppIdGetResult) result;
		if (devres == null)
			listener.onUnregistered(false);
		else
		{
			if (!devres.sameAsStored)
			{
				listener.onUnregistered(false);
				App.getInstance().onAppIdChanged(devres.appId);
			}
			else
			{
				listener.onUnregistered(true);			
			}
		}
	}
	
	public AppIdUnregisterTask(String testAppId, AppIdUnregisterTaskListener listener)
	{
		this.listener = listener;
		this.appId = testAppId;
	}
	
	public interface AppIdUnregisterTaskListener
	{
		public void onUnregistered(boolean success);
	}
	
}
