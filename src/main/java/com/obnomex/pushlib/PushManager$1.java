package com.obnomex.pushlib;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Registers an FCM token with the push server; the token is kept and saved only when the server
 * replies OK.
 */
class PushManager$1 implements Runnable
{
	final PushManager manager;

	final String token;

	PushManager$1(PushManager manager, String token)
	{
		this.manager = manager;
		this.token = token;
	}

	@Override
	public void run()
	{
		try
		{
			HttpHelper.Response<String> response;
			// Skips silently until app state and a non-empty push URL exist.
			if ((App.getInstance() != null) && (App.getInstance().getAppState() != null) && (App.getInstance().getAppState().getMainJson() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl().length() != 0))
			{
				String newsStand = ClientConfig.instance.pendingRefresh ? "1" : "0";
				String appId = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
				// This token encoding uses the platform default charset, unlike appId, which uses
				// UTF-8.
				String params = "opcode=register&token=" + URLEncoder.encode(token) + "&appid=" + appId + "&newsstand=" + newsStand;

				String url = App.getInstance().getAppState().getMainJson().getPushServerUrl() + "?" + params;
				response = HttpHelper.fetch(url);
				String json = response.getBody();
				JSONObject obj = new JSONObject(json);
				// A missing errorCode throws and is ignored, so the token is not stored.
				if (obj.getString("errorCode").equalsIgnoreCase("OK"))
				{
					manager.token = token;
					manager.save();
				}
			}
		}
		catch (Exception ignored) {}
	}
}
