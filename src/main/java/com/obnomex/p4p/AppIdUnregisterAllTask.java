/*
 * Calls the reset URL from the main JSON and tells a listener whether the server answered with
 * status ok. The reply is read as a JSON array whose first object holds the status field. Any
 * exception while fetching or parsing makes the outcome false.
 */
package com.obnomex.p4p;

import com.obnomex.util.HttpHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppIdUnregisterAllTask extends P4PAsyncTask
{
	private String appId;
	private AppIdUnregisterAllTaskListener listener;
	
	@Override
	protected Object doInBackground(Object[] params)
	{

		String urlString = App.getInstance().getAppState().getMainJson().getResetAppIdUrl();
		Settings.getInstance().getHashedAndroidId();

		Platform.AppIdResetResult result = null;
		boolean success = false;
		
		try
		{
			result = new Platform.AppIdResetResult();
			
			HttpHelper.Response<String> jsonResp = HttpHelper.fetch(urlString);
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
		
		// This is true only when the fetch succeeded and the status matched "ok" ignoring case: a
		// body of [{"status":"OK"}] gives true, and [{"status":"failed"}] gives false.
		return success && result.success ? true : false;
	}

	
	@Override
	protected void onPostExecute(Object result)
	{
		Boolean success = (Boolean) result;
		listener.onUnregisteredAll(success);
	}
	
	public AppIdUnregisterAllTask(String testAppId, AppIdUnregisterAllTaskListener listener)
	{
		this.listener = listener;
		this.appId = testAppId;
	}
	
	public interface AppIdUnregisterAllTaskListener
	{
		public void onUnregisteredAll(boolean success);
	}
	
}
