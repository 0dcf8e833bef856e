package com.obnomex.pushlib;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks the server to switch push on or off; the new state is applied locally only after the server
 * replies OK.
 */
class PushManager$3 implements Runnable
{
	final PushManager manager;

	final boolean on;

	final PushManager.PushStateListener listener;

	PushManager$3(PushManager manager, boolean on, PushManager.PushStateListener listener)
	{
		this.manager = manager;
		this.on = on;
		this.listener = listener;
	}

	@Override
	public void run()
	{
		try
		{
			HttpHelper.Response<String> resp;
			if ((App.getInstance() != null) && (App.getInstance().getAppState() != null) && (App.getInstance().getAppState().getMainJson() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl().length() != 0))
			{
				String newsStand = ClientConfig.instance.pendingRefresh ? "1" : "0";
				String appId = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
				String opCode = on ? "setpushstateon" : "setpushstateoff";
				String params = "opcode=" + opCode + "&appid=" + appId + "&newsstand=" + newsStand;
				resp = HttpHelper.fetch(App.getInstance().getAppState().getMainJson().getPushServerUrl() + "?" + params);
				String json = resp.getBody();
				JSONObject obj = new JSONObject(json);
				if (obj.getString("errorCode").equalsIgnoreCase("OK"))
				{
					manager.pushEnabled = on;
					manager.save();
					EV.post("evPushStateSaved", new Boolean(manager.pushEnabled));
					if (listener != null) {
						listener.onPushStateChanged(manager.pushEnabled);
					}
					// Returning here keeps success from also posting the failure event.
					return;
				}
			}
			else
			{
				// With no push URL neither success nor failure is posted.
				return;
			}
		}
		catch (Exception ignored) {}
		// Reached on a non-OK reply or any exception; carries the unchanged local state.
		EV.post("evPushStateSaveFailed", new Boolean(manager.pushEnabled));
	}
}
