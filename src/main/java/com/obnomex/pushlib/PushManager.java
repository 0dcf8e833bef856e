/*
 * Holds the device's FCM token and the global push-enabled flag, persisted through CryptedStorage
 * in slot 2 (token) and slot 1 (flag). create builds the singleton and loads it, falling back to
 * DataMigration20160914's storage when its own load fails. Three Runnable tasks, each started on a
 * new thread, call the push server URL from the app's main JSON: RegisterTokenTask sends a token,
 * FetchPushStateTask reads the server state and SetPushStateTask writes it. A task changes the
 * manager and saves it only when the reply's errorCode is "OK". Changes are announced through EV
 * events and an optional PushStateListener.
 */
package com.obnomex.pushlib;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.DataMigration20160914;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.HttpHelper;

import java.net.URLEncoder;

import org.json.JSONObject;

public class PushManager extends CryptedStorage {

    private static PushManager instance = null;

	/**
	 * Null when no token has been registered.
	 */
	String token;

	/**
	 * Written by background tasks and read from other threads, hence volatile.
	 */
	volatile boolean pushEnabled = false;


	public boolean isPushEnabled() {
		return pushEnabled;
	}

	public boolean hasToken() {
		return token != null;
	}

    public interface PushStateListener {
        public void onPushStateChanged(boolean pushEnabed);
    }

	public boolean fetchPushState() {
        // Returns the value known before the fetch; the new value arrives later through
        // "evPushStateUpdated".
        new Thread(new FetchPushStateTask(this, null)).start();
		return pushEnabled;
	}

	protected PushManager(String tag, byte[] secret) {
		super(tag, secret);
	}

	public static PushManager getInstance() {
		return instance;
	}

	public static boolean create(String tag, byte[] secret) {
		// Replaces any existing instance. The instance is kept even when load returns false.
		instance = new PushManager(tag, secret);
		return instance.load();
	}

	@Override
	public synchronized boolean load() {
		boolean ok = super.load();
		if (!ok) {
			ok = loadFrom(DataMigration20160914.getInstance().getPushStorage());
		}
		if (!ok) return false;

		// The empty string that save writes for a null token is turned back into null here.
		token = getString(2, null);
		if (token != null && token.length() == 0) {
			token = null;
		}
		// Defaults to enabled when slot 1 holds no value.
		pushEnabled = getBoolean(1, true);

		return true;
	}

	@Override
	public synchronized boolean save() {
		try {
			// A null token is stored as "".
			setString(2, token == null ? "" : token);
			setBoolean(1, pushEnabled);

			return super.save();
		} catch (Throwable t) {
			// Any failure is reported as false instead of being thrown.
			return false;
		}
	}

	static class RegisterTokenTask implements Runnable
	{
		final PushManager manager;

		final String token;

		RegisterTokenTask(PushManager manager, String token)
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
				// Does nothing unless the whole chain leads to a non-empty push server URL.
				if ((App.getInstance() != null) && (App.getInstance().getAppState() != null) && (App.getInstance().getAppState().getMainJson() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl() != null) && (App.getInstance().getAppState().getMainJson().getPushServerUrl().length() != 0))
				{
					// newsstand is "1" while ClientConfig's pendingRefresh is set, "0" otherwise.
					String newsStand = ClientConfig.instance.pendingRefresh ? "1" : "0";
					String appId = URLEncoder.encode(ClientConfig.instance.getUserAgent(), "utf-8");
					String params = "opcode=register&token=" + URLEncoder.encode(token) + "&appid=" + appId + "&newsstand=" + newsStand;

					String url = App.getInstance().getAppState().getMainJson().getPushServerUrl() + "?" + params;
					response = HttpHelper.fetch(url);
					String json = response.getBody();
					JSONObject obj = new JSONObject(json);
					// The token is stored only after the server acknowledges it, so hasToken
					// reflects a successful registration.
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

	static class FetchPushStateTask implements Runnable
	{
		final PushManager manager;

		final PushManager.PushStateListener listener;

		FetchPushStateTask(PushManager manager, PushManager.PushStateListener listener)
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
						// Any state other than "true" (case-insensitive) counts as disabled.
						manager.pushEnabled = obj.getString("state").equalsIgnoreCase("true");

						manager.save();


						// DirectPushManager listens for this event and retries enabling push when
						// the value is false.
						EV.post("evPushStateUpdated", new Boolean(manager.pushEnabled));
						if (listener != null) {
							listener.onPushStateChanged(manager.pushEnabled);
						}
					}
				}
			}
			catch (Exception e)
			{
				// Failures are only logged; no event is posted, so no retry follows.
				Log.e("GCMPushManager", "getCurrentPushState FAILED", e);
			}
		}
	}

	static class SetPushStateTask implements Runnable
	{
		final PushManager manager;

		final boolean on;

		final PushManager.PushStateListener listener;

		SetPushStateTask(PushManager manager, boolean on, PushManager.PushStateListener listener)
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
					// on selects which opcode is sent; the local flag changes only after an "OK"
					// reply.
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
						return;
					}
				}
				else
				{
					// With no server URL it returns without posting any event.
					return;
				}
			}
			catch (Exception ignored) {}
			// Reached on a non-"OK" errorCode or an exception; the event carries the unchanged
			// flag.
			EV.post("evPushStateSaveFailed", new Boolean(manager.pushEnabled));
		}
	}
}
