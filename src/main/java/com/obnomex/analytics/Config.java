/*
 * Loads a JSON configuration from an encrypted cache file, then schedules a background download
 * that replaces it when the cached copy is missing or at least four hours old. Each download gets
 * a cfgDownloadTimestamp and is saved back to the cache. isRecent and hasUsableUrl treat
 * configuration a day old or more as unusable.
 */
package com.obnomex.analytics;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

class Config
{
	Config(P4PLifeTracker tracker)
	{
		this.tracker = tracker;
		InputStream in = null;
		try
		{
			in = tracker.openDecryptingStream(tracker.initializer.cacheFile);
			DataInputStream dataIn = new DataInputStream(in);

			// The cache holds one modified-UTF string, matching what save writes with writeUTF.
			String jsonStr = dataIn.readUTF();
			json = new JSONObject(jsonStr);

			dataIn.close();
		}
		catch(Throwable t)
		{
			if(tracker.initializer != null && tracker.initializer.loggingEnabled)
				Log.e("P4PLifeTracker", "Config.load()", t);
		}
		finally
		{
			try { in.close(); } catch(Throwable ignored) {  }
		}

		// Runs after the cache load so the download can be skipped when the cached copy is under
		// four hours old.
		loadFromServer();
	}


	void save()
	{
		OutputStream out = null;
		try
		{
			out = tracker.openEncryptingStream(tracker.initializer.cacheFile);
			DataOutputStream dataOut = new DataOutputStream(out);
			dataOut.writeUTF(json.toString());
			dataOut.flush();
			dataOut.close();
		}
		catch (Throwable t)
		{
			if(tracker.initializer != null && tracker.initializer.loggingEnabled)
				Log.e("P4PLifeTracker", "Config.save()", t);
		}
		finally
		{
			try { out.close(); } catch(Throwable ignored) {  }
		}
	}


	public boolean hasUsableUrl()
	{
		String url = json != null ? json.optString("url") : null;
		// optString yields an empty string for a missing key, so the length check also covers an
		// absent url.
		return isRecent() && url != null && url.length() > 0;
	}

	/** @return true if the configuration was downloaded less than a day ago. */
	public boolean isRecent()
	{
		if(json != null)
		{
			// A missing stamp counts as 0; e.g. stamp 1000 and now 87400 differ by 86400, which is
			// not below a day, so the result is false.
			return (tracker.currentTimeSeconds() - json.optLong("cfgDownloadTimestamp", 0)) < 60 * 60 * 24;
		}
		else
			return false;
	}

	void loadFromServer()
	{
		if(TrackingManager.getInstance().isTrackingOff())
		{
			return;
		}
		tracker.scheduler.execute(new Runnable()
		{
			@Override public void run()
			{
				try
				{
					// This local names the Config, so tracker.tracker is the P4PLifeTracker.
					Config tracker = Config.this;
					// Download again only when the cached configuration is older than four hours.
					boolean isRecent = tracker.json != null && (tracker.tracker.currentTimeSeconds() - tracker.json.optLong("cfgDownloadTimestamp", 0)) < 60 * 60 * 4;
					if(!isRecent)
					{
						OkHttpClient client = tracker.tracker.createHttpClient();
						Response response;

						Request.Builder builder = new Request.Builder();
						builder.url(tracker.tracker.initializer.configFileName);
						response = client.newCall(builder.build()).execute();

						int code = response.code();
						String strLastModified = response.headers().get("Last-Modified");
						String jsonStr = response.body().string();

						// Any other status leaves json and the cache file untouched.
						if(code == 200)
						{
							JSONObject json = new JSONObject(jsonStr);
							json.put("cfgDownloadTimestamp", tracker.tracker.currentTimeSeconds());
							tracker.json = json;
							tracker.save();
						}
					}
				}
				catch(Throwable t)
				{
					// The local is out of scope here, so tracker is the Config's P4PLifeTracker
					// field.
					if(tracker.initializer != null && tracker.initializer.loggingEnabled)
						Log.e("P4PLifeTracker", "Config.loadFromServer.run()", t);
				}
			}
		});
	}

	protected P4PLifeTracker tracker;
	protected JSONObject json;
}
