/*
 * Keeps the list of push channels a user can subscribe to and syncs it with the push server.
 * refreshPushState creates the singleton for the server URL, starts an FCM token fetch and a push
 * state check, and starts a SyncTask when the instance is new or no channel response has been
 * cached yet. SyncTask downloads the channel list, stores it through storeChannels in memory and
 * in the "prefStoreDirectPushManager" preferences, then sends the subscribed channel ids in one
 * bulksubscribe request and posts "evPushchannelsUpdate". Each channel's subscription flag lives
 * in its own preference key, so a user's choice survives later list refreshes. As an event
 * receiver, it retries enabling push when a push state fetch reports it disabled.
 */
package com.obnomex.pushlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectPushManager implements EvReceiver {
	/**
	 * Replaced by refreshPushState whenever the push server URL changes.
	 */
	protected static DirectPushManager instance;

	/**
	 * Keyed by channel id. storeChannels fills it, while getChannels only resets it to empty when
	 * loading from the cache.
	 */
	protected Map<String,PushChannel> channelMap;
    /**
     * Each false push state event consumes one retry; nothing in this class resets the count.
     */
    protected int retriesLeft = 5;

    protected String baseUrl;
	protected List<PushChannel> channels;

    static void storeChannels(
            DirectPushManager directPushManager, String pushChannelJson) {
        // If the JSON fails to parse, the exception is swallowed before any assignment, so the
        // previous list, map and cached response are kept.
        synchronized (directPushManager) {
            try {
                directPushManager.channels = directPushManager.parseChannels(pushChannelJson);
                directPushManager.channelMap = new HashMap<>();
                for (PushChannel channel : directPushManager.channels) {
                    channel.saveDefaultIfAbsent();
                    directPushManager.channelMap.put(channel.channelId, channel);
                }
                // The raw response is cached so getChannels can rebuild the list after a restart,
                // and so refreshPushState can tell whether a sync has ever succeeded.
                getPrefs().edit().putString("prefLastPushChannelsResponse", pushChannelJson).commit();
            } catch (Throwable ignored) {}
        }
    }

    static SharedPreferences.Editor getEditor() {
				return getPrefs().edit();
			}

	/** always returns true */
	public static boolean refreshPushState(final AppState appState)  {
		// Any exception ends the method quietly, and true is still returned.
		try {
			String baseUrl  = appState.getMainJson().getPushServerUrl();
			boolean force = false;
			// The stored baseUrl has "/mobile" removed, so the new URL is compared after the same
			// removal; "x/mobile" and a stored "x" count as the same server.
			if (instance == null || (!instance.baseUrl.equals(baseUrl.replace("/mobile", "")))) {
				instance = new DirectPushManager(baseUrl);
				EV.register("evPushStateUpdated", instance);
				force = true;
			}
            // No cached channel response means no sync has succeeded yet, so one is forced.
            if (!getPrefs().contains("prefLastPushChannelsResponse")) {
                force = true;
            }

			App.getInstance();
			PushService.fetchFcmToken();

            // fetchPushState starts a background fetch and returns the previously stored flag.
            // When that flag is false, a request to switch push on is sent in parallel.
            if (!PushManager.getInstance().fetchPushState()) {
                new Thread(new PushManager.SetPushStateTask(PushManager.getInstance(), true, null)).start();
            }


			if (force) {
				// Otherwise the cached channel list is used as it is.
				instance.refreshChannels();
			}
		} catch (Throwable e) {
		}
		return true;
	}

	/**
	 * Linear search over getChannels. An unknown id yields a new channel that is not added to the
	 * list; its constructor stores subscribed=true unless a flag already exists.
	 */
	public PushChannel getChannel(String channelId) {
		List<PushChannel> pcs = getChannels();
		for (int i = 0; i < pcs.size(); i++) {
			PushChannel pc = pcs.get(i);
			if (pc.channelId.equals(channelId)) return pc;
		}

		PushChannel pc = new PushChannel(channelId); // default if channel not available, so there are always settings
		return pc;
	}

	protected DirectPushManager(String baseUrl) {
		this.baseUrl = baseUrl.replace("/mobile", "");
	}

	public static DirectPushManager getInstance() {
		return instance;
	}

    private static SharedPreferences getPrefs() {
        return App.getInstance().getSharedPreferences("prefStoreDirectPushManager", Context.MODE_PRIVATE);
    }

    @Override
    public boolean onEvent(String name, Object data) {
        if (name.equals("evPushStateUpdated")) {
            if (((Boolean) data) == false && retriesLeft > 0) {
                retriesLeft--;
                App.getInstance().getScheduledExecutor().schedule(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            new Thread(new PushManager.SetPushStateTask(PushManager.getInstance(), true, null)).start();
                        } catch (Throwable t) {

                        }
                    }
                }, 5, TimeUnit.MINUTES);
                return true;
            }
        }
        return false;
    }

    /**
     * The subscribed field is only the default to store; the live value is read from preferences
     * by isSubscribed.
     */
    public class PushChannel  {
        protected String channelId;
        protected String prefKey;
        protected boolean subscribed;

        public synchronized boolean isSubscribed() {
            // False when no flag has been stored under this key.
            return getPrefs().getBoolean(prefKey, false);
        }

       public void saveDefaultIfAbsent() {
           //save default state
           if (!getPrefs().contains(prefKey)) {
               getEditor().putBoolean(prefKey, subscribed).commit();
           }
       }

        /**
         * Changes only the local flag; the server learns of it with the next SyncTask
         * bulksubscribe.
         */
        public void setSubscribed(boolean subscribed) {
            getEditor().putBoolean(prefKey, subscribed).commit();
        }

        public PushChannel(String channelId) {
            this.channelId = channelId;
            this.prefKey = "prefChannelSubscribed-" + channelId;
            this.subscribed = true;
            //save default state
            saveDefaultIfAbsent();
        }

        public PushChannel(String channelId, String displayName, boolean defaultValue) {
            this.channelId = channelId;
            this.prefKey = "prefChannelSubscribed-" + channelId;
            this.subscribed = defaultValue;
            saveDefaultIfAbsent();
        }
    }

    /**
     * Example: joinedChannels "a,b" gives baseUrl +
     * "/directpush/puchannel?appid=U&udid=D&opcode=bulksubscribe&channel=a,b". Values are inserted
     * exactly as given.
     */
    protected String buildSubscribeUrl(String userAgent, String deviceId, String joinedChannels) {
        String urlString = baseUrl + "/directpush/puchannel?appid=" + userAgent + "&udid=" + deviceId;
        urlString += "&opcode=bulksubscribe";
        urlString += "&channel="+joinedChannels;
        return urlString;
    }

    public synchronized List<PushChannel> getChannels() {
        // Lazily loads from the cached response, where the "[]" default gives an empty list. A
        // parse failure leaves channels null, which the check below turns into an empty list.
        try {
        if (channels == null) {
            channels = parseChannels(getPrefs().getString("prefLastPushChannelsResponse", "[]"));
            channelMap = new HashMap<>();
        }
        } catch (Throwable ignored) {}
        if (channels == null) {
            channels = new ArrayList<>();
            channelMap = new HashMap<>();
        }
        return channels;
    }

    protected List<PushChannel> parseChannels(String body) throws JSONException {
        ArrayList<PushChannel> pcs = new ArrayList<>();
        // Each element is read as a string and parsed again, so both object elements and strings
        // holding JSON objects work. A missing "id" or "name" throws and abandons the whole parse;
        // "subscribed" defaults to false.
        JSONArray array = new JSONArray(body);
        for (int i = 0; i < array.length(); i++) {
            JSONObject jso = new JSONObject(array.getString(i));
            PushChannel pc = new PushChannel(jso.getString("id"), jso.getString("name"), jso.optBoolean("subscribed", false));
            pcs.add(pc);
        }
        return pcs;
    }

    public List<PushChannel> refreshChannels() {
        try {
            // Returns null when there is no app state or on error. Otherwise it returns the
            // current list right away, before the started sync has finished.
            if (App.getInstance().getAppState() == null) {
                return null;
            }
            new SyncTask().startTask();
            return getChannels();
        } catch (Throwable t) {
        }
        return null;
    }


    class SyncTask extends P4PSimpleAsyncTask<Object, Object, Boolean> {
        @Override
        protected Boolean computeResult() {
            // Sends two requests in order: first it fetches the channel list, then it subscribes
            // using the local flags.
            String userAgent = ClientConfig.instance.getUserAgent();
            String deviceId = Settings.getInstance().getHashedAndroidId();
            String lang = App.getInstance().getString(R.string.texts_language);
            String urlString = baseUrl + "/directpush/puchannel?appid=" + userAgent + "&udid=" + deviceId;

            // The language is appended only to the list request, not to the subscribe URL.
            if (lang != null) {
                urlString += "&lang=" + lang;
            }

            //THEN subscribe, on basis of local data
            StringBuilder channels = new StringBuilder();
            try {
                HttpHelper.Response<String> resp;

                //FIRST update our channel list
                resp = HttpHelper.fetch(urlString);
                // On failure, the channels cached earlier are used for subscribing.
                if (resp.isSuccess()) {
                    String json = resp.getBody();
                    DirectPushManager.storeChannels(DirectPushManager.this, json);
                }

                List<PushChannel> chans = getChannels();
                for (int i = 0; i < chans.size(); i++) {
                    PushChannel pchan = chans.get(i);
                    if (pchan.isSubscribed()) {
                        channels.append(pchan.channelId).append(',');
                    }
                }
                // Drops the trailing comma, turning "a,b," into "a,b". With no subscribed
                // channels, the channel parameter is sent empty.
                if (channels.length() > 0) {
                    channels.deleteCharAt(channels.length()-1);
                }
                urlString = buildSubscribeUrl(userAgent, deviceId, channels.toString());

                resp = HttpHelper.fetch(urlString);
                if (resp.isSuccess()) {
                    return true;
                }

            } catch (Exception e) {
            }

            // Reached when the subscribe request fails or any exception occurs.
            return false;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Posts the current list whatever the result was.
            EV.post("evPushchannelsUpdate", getChannels());
        }
    }
}
