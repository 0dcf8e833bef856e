package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Fetches the server's push state, saves it, and announces it on evPushStateUpdated plus the
 * optional listener.
 */
class PushManager$2 implements Runnable
{
	final PushManager manager;

	final PushManager.PushStateListener listener;

	PushManager$2(PushManager manager, PushManager.PushStateListener listener)
	{
		this.manager = manager;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			HttpHelper.Response<String> resp;

			// Without app state or a push URL nothing is fetched and no event is posted.
			if ((App.getInstance() != null) && (App.getInstance().getAppState() != null) && (App.getInstance().getAppState().getMainJson() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl().length() != 0))
			{
				String newsStand = ClientConfig.instance.pendingRefresh ? "1" : "0";
				String appId = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
				String params = "opcode=getpushstate&appid=" + appId + "&newsstand=" + newsStand;
				resp = HttpHelper.fetch(App.getInstance().getAppState().getMainJson().getPushServerUrl() + "?" + params);
				String json = resp.getBody();
				JSONObject obj = new JSONObject(json);
				if (obj.getString("errorCode").equalsIgnoreCase("OK"))
				{
					// Any state value other than "true", in any case, counts as disabled.
					manager.pushEnabled = obj.getString("state").equalsIgnoreCase("true");

					manager.save();


					// DirectPushManager listens for this and retries enabling push while the state
					// is false.
					EV.post("evPushStateUpdated", new Boolean(manager.pushEnabled));
					if (listener != null) {
						listener.onPushStateChanged(manager.pushEnabled);
					}
				}
			}
		}
		catch (Exception e)
		{
			// Failures are only logged; no event is posted.
			Log.e("GCMPushManager", "getCurrentPushState FAILED", e);
		}
	}
}
