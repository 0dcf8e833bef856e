/*
 * Builds the app state at start-up on a background thread. It settles the account, may reuse a
 * recent held state, and first publishes a state restored from the cache. It then fetches the
 * companies JSON and refreshes places, bundles, icons and text assets before applying the result.
 * loadState supplies the cached or offline fallback, errorState wipes the settings and yields
 * status -1000, and applyState publishes a state and starts the purchase and template work.
 * onPostExecute publishes whatever doInBackground returned and, unless the task was cancelled,
 * signals that init finished.
 */
package com.obnomex.p4p;

import android.util.SparseArray;

import com.obnomex.p4p.inappmsg.InappMsgService;
import com.obnomex.p4p.life.P4PLife;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.ForcedUpdateCheck;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.P4PCache;
import com.obnomex.p4p.model.PdfBundles;
import com.obnomex.p4p.model.PdfPlaces;
import com.obnomex.p4p.pdfmedia.PdfMediaManager;
import com.obnomex.paylib.PayLib;
import com.obnomex.util.FilesUtil;
import com.obnomex.util.HttpHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class AppInitAsyncTask extends P4PAsyncTask
{
	protected String accountUid;
	/**
	 * Set when the companies URL differs from the one saved under setting 3; it forces places and
	 * bundles to be fetched again.
	 */
	protected boolean countryChanged;
	/**
	 * Once this is true, the early publish of the cached state and the init timeout are both
	 * skipped.
	 */
	protected boolean cachedLoaded = false;
	/**
	 * Together with countryChanged, this decides the last argument passed to the platform sync in
	 * applyState.
	 */
	protected boolean accountChanged;
	
	public AppInitAsyncTask(String testAccountUid, boolean cachedLoaded)
	{
		this.accountUid = testAccountUid;
		this.cachedLoaded = cachedLoaded;
	}
	
	// removes the stored data settings and saves
	private void resetSettings()
	{
		// Called once the data is served from P4PCache, or when the stored strings fail to parse,
		// so the string copies in settings are not read again.
		Settings.getInstance().removeData(100);
		Settings.getInstance().removeData(101);
		Settings.getInstance().removeData(2);
		Settings.getInstance().removeData(103);
		Settings.getInstance().removeData(7);
		Settings.getInstance().removeData(102);
		Settings.getInstance().removeData(6);
		Settings.getInstance().removeData(104);
		Settings.getInstance().removeData(10);
		Settings.getInstance().save();
	}
	
	
	/**
	 * Wipes all settings, ignoring any failure, and returns a state with status -1000. It is
	 * synchronized on the task, like the settings resets in loadState and doInBackground.
	 */
	protected synchronized AppState errorState()
	{
		try
		{
			Settings.getInstance().clear();
			Settings.getInstance().save();
		}
		catch (Throwable t)
		{
			
		}
		
		AppState state = new AppState(-1000);
		return state;
	}
	
	/**
	 * Tries two sources in order: P4PCache for the current language, then the main JSON and places
	 * strings kept in settings, which get moved into the cache. The state gets status 1 and is
	 * marked restored on the first try, and gets status 2 otherwise. If neither source yields both
	 * parts, status -1 is returned.
	 */
	private AppState loadState(boolean firstTry)
	{
		String locale = Settings.getInstance().getLanguageCode();
		AppState state = null;
		
		if (firstTry) state = new AppState(1,true);
		else state = new AppState(2);
		
		// updateKey is called twice: if it refuses the locale the cache is cleared, and the second
		// call decides whether the cache can be used after that clear.
		if (!P4PCache.getInstance().updateKey(locale))
		{
			P4PCache.getInstance().clear();
		}
		
		if (P4PCache.getInstance().updateKey(locale))
		{
			try
			{
				MainJSON main = P4PCache.getInstance().loadMainJson();
				// A missing main JSON or places set throws, so the catch falls through to the
				// copies kept in settings.
				if (main == null) throw new IllegalStateException();
				
				PdfPlaces places = P4PCache.getInstance().loadPdfPlaces();
				if (places == null) throw new IllegalStateException();
				state.setMainJson(main);
				state.setPdfPlaces(places);
				boolean tmpforce = ClientConfig.featureEnabled;
				App.getInstance().transformState(state);
				state.setBundles(P4PCache.getInstance().loadBundles());
				applyState(state);
				// The settings copies are dropped once the cache has served the state, so the
				// string fallback below is not taken again.
				if (Settings.getInstance().contains(100))
				{
					resetSettings();
				}
				return state;				
			}
			catch (Throwable t)
			{
				
			}
		}
		
		// fall back to the main JSON (100) and PDF places (101) stored as strings
		if (Settings.getInstance().contains(100)
				&& Settings.getInstance().contains(101))
		{
			String mainJsonString = Settings.getInstance().getString(100, null);
			String placesJson = Settings.getInstance().getString(101, null);
			Settings.getInstance().getString(103, null);
			Settings.getInstance().getString(102, null);
			Settings.getInstance().getString(104, null);
			try
			{
				MainJSON main = MainJSON.fromJsonString(mainJsonString);
				P4PCache.getInstance().putMainJson(main);
				PdfPlaces places = PdfPlaces.fromJson(placesJson, Settings.getInstance().getLanguageCode());
				P4PCache.getInstance().putPlaces(places);
							
				state.setMainJson(main);
				state.setPdfPlaces(places);
				
				boolean tmpforce = ClientConfig.featureEnabled;
				App.getInstance().transformState(state);
				
				// reloadIfNeeded runs under the task lock, which also guards the reset after a
				// successful network load.
				synchronized (this)
				{
					if (P4PCache.getInstance().reloadIfNeeded())
					{
						resetSettings();
					}
				}
				
				applyState(state);
				
				return state;				
			}
			catch (Throwable t)
			{
				// Strings that fail to parse are removed, so the next offline start goes straight
				// to status -1.
				resetSettings();
			}
			
		}
		
		
		state = new AppState(-1);
		return state;
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object[] params)
	{
		// params[0], when given, says whether the account changed; it is honoured only if an
		// account uid was passed to the constructor.
		Boolean[] flags = (Boolean[]) params;
		
		if (flags.length > 0 && flags[0] != null && accountUid != null)
		{
			accountChanged = flags[0].booleanValue();
		}
		else
		{
			PayLib.getInstance().getAccountUid();
			accountUid = "NULL_ACCOUNT_UID"; 
			// Up to 200 polls 75 ms apart, about 15 seconds, while accountUid stays null.
			int i = 200;
			
			while (accountUid == null
					&& i > 0)
			{
				try
				{
					Thread.sleep(75);
				}
				catch (Exception e) { }
				PayLib.getInstance().getAccountUid();
				accountUid = "NULL_ACCOUNT_UID"; 
				i--;
			}
			
						
			App app = App.getInstance();
			
			if (accountUid == null)
			{
				return errorState();
			}
			
			// When openForPublisher returns true, the account counts as changed and any held state
			// is invalidated, so later isValid checks reject it.
			if (Settings.openForPublisher(app.getApplicationContext(), accountUid))
			{
				accountChanged = true;
				
				if (app.getAppState() != null)
				{
					app.getAppState().invalidate();
				}
			}
			else
			{
				// Otherwise a held state is reused if it is either a valid status 1 state younger
				// than the timeout or a status 2 state while the network is still down. For
				// example, with timeoutMillis of 60000, a valid state 30000 ms old is returned at
				// once.
				AppState cached = app.getAppState();
				if (cached != null 
						&& cached.getStatusCode() == 1
						&& cached.isValid()
						&& cached.getAgeMillis() < ClientConfig.instance.timeoutMillis)
				{
					return cached;
				}
				else if (cached != null 
						&& cached.getStatusCode() == 2
						&& !Settings.isNetworkAvailable())
				{
					return cached;
				}
			}
		}
		
		
		countryChanged = false;
		// Setting 3 holds the last companies URL. A different URL, or none saved, marks the
		// country as changed and stores the new URL.
		if (!ClientConfig.instance.companiesUrl.equalsIgnoreCase(Settings.getInstance().getString(3, null)))
		{
			countryChanged = true;
			Settings.getInstance().setString(3, ClientConfig.instance.companiesUrl);
		}
		
		AppState state = null;
		
		if (!cachedLoaded)
		{
			state = loadState(true);
						
			// Only a status 1 result is published early; any other result from loadState is
			// replaced further down.
			if (state.getStatusCode() == 1)
			{
				//publish state so UI might update
				App.getInstance().updateState(state);
				App.getInstance().onAppInitFinished();
				cachedLoaded = true;
			}
			
		}
		
		boolean tmpforce = ClientConfig.featureEnabled;
		
		if (!Settings.isNetworkAvailable())
		{
			//wait and check again
			int i = 10;
			// At most 10 checks, one second apart, ending early once the network is up.
			while (i > 0
					&& !Settings.isNetworkAvailable())
			{
				try
				{Thread.sleep(1000);}
				catch (Throwable t) { }
				i--;
			}
		}
		
		// Still offline, so the code falls back to the cache or settings with status 2 rather than
		// failing.
		if (!Settings.isNetworkAvailable())
		{
			state = loadState(false);
			return state;
		}
		
		
		if (!cachedLoaded)
		{
			// The init timeout is started only when nothing has been shown yet.
			App.getInstance().startInitTimeout();
		}
		
		try
		{
			HttpHelper.Response<String> jsonResp = HttpHelper.fetch(ClientConfig.instance.companiesUrl);
			// A failed fetch triggers a connection check and returns the offline fallback.
			if (!jsonResp.isSuccess())
			{
				Settings.checkConnection(ClientConfig.instance.companiesUrl);
				return loadState(false);
			}
			// The companies JSON is searched for the entry matching this client's user agent;
			// finding no match is an error, not an offline case.
			MainJSON json = MainJSON.findByAppId(jsonResp.getBody(), ClientConfig.instance.getUserAgent());
			if (json == null)
			{
				return errorState();
			}
			
			// The main JSON now lives in the cache, so its copy in settings is removed.
			Settings.getInstance().removeData(100);
			P4PCache.getInstance().putMainJson(json);
			
			state = new AppState(1);
			state.setMainJson(json);

			
			String appVersionName = ClientConfig.instance.getAppVersion();
			
			// An update is forced when the JSON demands it or when the running version name does
			// not start with the configured version, for example running 3.2.1 against a
			// configured 3.1. Status 100 is then returned with only the main JSON set.
			if (new ForcedUpdateCheck(json).isUpdateRequired(appVersionName)
					|| !appVersionName.startsWith(ClientConfig.instance.appVersion))
			{
				state = new AppState(100);
				state.setMainJson(json);
				
				return state;
				
			}
				
						
			String localeCode = Settings.getInstance().getLanguageCode();
			
			// This is the same cache-key check as in loadState: a language change clears the
			// cache.
			if (!P4PCache.getInstance().updateKey(localeCode))
			{
				P4PCache.getInstance().clear();
			}
			
			
			SimpleDateFormat libFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date libModifiedDate;
			boolean tmpforce1 = ClientConfig.featureEnabled;
			
			try
			{
				libModifiedDate = libFormat.parse(json.getRichmediaIconsZipModified());
			}
			catch (Exception e)
			{
				// An unparseable or missing date becomes the epoch, so a valid library date wins
				// over a missing saved date.
				libModifiedDate = new Date(0);
			}
			
			// setting 9 holds the modification date of the last unzipped icons archive
			Date savedModifiedDate;
			try
			{
				savedModifiedDate = libFormat.parse(Settings.getInstance().getString(9, null));
			}
			catch (Exception e)
			{
				savedModifiedDate = new Date(0);
			}
			
			// The icons zip is downloaded and unzipped only when its date is newer. The saved date
			// is updated only if unzipping succeeds, and any error removes it so the next start
			// tries again.
			if (libModifiedDate.after(savedModifiedDate))
			{
				try
				{
					File pathFile = new File(App.getInstance().getExternalCacheDir(), "rmicons.zip");
					
					HttpHelper.downloadToFile(json.getRichmediaIconsZipUrl(), pathFile);
					if (FilesUtil.unzip(pathFile, PdfMediaManager.getInstance().getIconsDir(), true))						
						Settings.getInstance().setString(9, json.getRichmediaIconsZipModified());
				}
				catch (Throwable e) 
				{
					Settings.getInstance().removeData(9);
				}
			}
			
			Date placesJsonMJsonModifiedDate = json.getPdfPlacesModifiedDate();
			Date placesDateFromCache = P4PCache.getInstance().getPlacesDate();
			PdfPlaces places = P4PCache.getInstance().loadPdfPlaces();
			
			// Places are fetched again when the country changed, when the JSON reports a newer
			// date than the cache, or when the cache holds none.
			if (countryChanged || placesJsonMJsonModifiedDate.after(placesDateFromCache) || places == null)
			{				
				MainJSON.CountryPdfPlaceJSON entry = json.getCountryPdfPlace(localeCode);
				
				// Falls back to the "de" entry when the language has none; having no entry at all
				// is an error.
				if (entry == null)
				{
					entry = json.getCountryPdfPlace("de");
				}
								
				if (entry == null)
				{
					return errorState();
				}
				
				HttpHelper.Response<String> resp = HttpHelper.fetchWithOptions(entry.getPubPdfPlacesZip());
				// As with the main JSON, a failed fetch falls back to the offline state.
				if (!resp.isSuccess())
				{
					Settings.checkConnection(entry.getPubPdfPlacesZip());
					return loadState(false);
				}
				
				try
				{
					places = PdfPlaces.fromJson(resp.getBody(), localeCode);
				}
				catch (Exception je)
				{
					return errorState();
				}
				
				state.setPdfPlaces(places);
				
				App.getInstance().transformState(state);
								
				// The settings copies of the places are dropped once the fresh set is cached
				// together with its date.
				Settings.getInstance().removeData(101);
				Settings.getInstance().removeData(2);
				
				P4PCache.getInstance().putPlaces(places);
				P4PCache.getInstance().setPlacesDate(json.getPdfPlacesModified());
			}
			else
			{
				state.setPdfPlaces(places);
				App.getInstance().transformState(state);
			}
			
			Date bundlesDateFromJson = json.getBundlesJsonModifiedDate();
			Date bundlesDateFromCache = P4PCache.getInstance().getBundlesDate();
			PdfBundles bundles = P4PCache.getInstance().loadBundles();
			
			// Bundles are refreshed on a country change or a newer date; any failure keeps the
			// cached bundles.
			if (countryChanged || bundlesDateFromJson.after(bundlesDateFromCache))
			{
				try
				{
					HttpHelper.Response<String> resp = HttpHelper.fetch(json.getBundlesJsonUrl());
					if (resp.isSuccess())
					{
					    PdfBundles newBundles = PdfBundles.fromJson(resp.getBody());
					    P4PCache.getInstance().putBundles(newBundles);
						P4PCache.getInstance().setBundlesDate(json.getBundlesJsonModified());
						bundles = newBundles;
					}
				}
				catch (Throwable e) 
				{
					//do nothing
				}
			}
			
			// With no bundles at all, the cache date is cleared so the next start fetches them.
			if (bundles == null)
			{
				P4PCache.getInstance().setBundlesDate(null);
			}
			state.setBundles(bundles);
			
			// In-app messages are set up only when the JSON enables them, and a refresh runs right
			// away.
			if (json.isInAppMsg()) 
			{
				InappMsgService.init(json.getP4plifeApiUrl()+"/msg/inappmsg/get", json.getP4plifeApiUrl()+"/msg/inappmsg/confirm", ClientConfig.defaultMode);
				InappMsgService.getInstance().refresh();
			}
			
			boolean tmpforce2 = ClientConfig.featureEnabled;
			
			String impressumUrl = json.getImpressumUrl();
			Date impressumDate;
			try
			{
				impressumDate = libFormat.parse(json.getImpressumModified());
			}
			catch (Exception e)
			{
				impressumDate = new Date(0);
			}
			
			// The impressum text is fetched again only when a URL is given and the stored copy is
			// older than the JSON's date. Errors leave the stored copy in place.
			if (impressumUrl != null
					&& impressumUrl.length()>0
					&& App.getInstance().getTextAssets().isExpired("impressum.html", impressumDate))
			{
				try
				{
					HttpHelper.Response<String> resp = HttpHelper.fetchFixCharset(impressumUrl);
					if (resp.isSuccess())
						App.getInstance().getTextAssets().storeText("impressum.html", 
							resp.getBody(), impressumDate);
				}
				catch (Throwable t)
				{
					
				}
			}
						
			
			String privacyUrl = json.getPrivacyUrl();
			Date privacyDate;
			try
			{
				privacyDate = libFormat.parse(json.getPrivacyModified());
			}
			catch (Exception e)
			{
				privacyDate = new Date(0);
			}
			// The privacy text follows the same rule as the impressum.
			if (privacyUrl != null
					&& privacyUrl.length()>0
					&& App.getInstance().getTextAssets().isExpired("privacy.html", privacyDate))
			{
				try
				{
					HttpHelper.Response<String> resp = HttpHelper.fetchFixCharset(privacyUrl);
					if (resp.isSuccess())
						App.getInstance().getTextAssets().storeText("privacy.html", 
							resp.getBody(), privacyDate);
				}
				catch (Throwable t)
				{
					
				}
			}
			
			applyState(state);
			
			// After the state is applied, the settings copies are removed under the task lock, and
			// then the cache reloads if it needs to.
			synchronized (this)
			{
				resetSettings();
				P4PCache.getInstance().reloadIfNeeded();
			}
			
		}
		catch (Exception exc)
		{
			return errorState();
		}
		
		return state;
	}
	
	@Override
	protected void onPostExecute(Object mode)
	{
		// Runs on the UI thread. The final state is published even when the task was cancelled,
		// but init-finished is signalled only when it was not.
		AppState state = (AppState) mode;
		super.onPostExecute(mode);
		
		App.getInstance().updateState(state);
		if (!isCancelled()) App.getInstance().onAppInitFinished();
	}
	
	/**
	 * Publishes the state, sets up the payment library from the main JSON and the stored prices
	 * list, and loads the account models. For states that are not restored, it starts the template
	 * updates and, with a network, either checks the app id or syncs purchases before a thread
	 * reloads abos and checks the external abos.
	 */
	private void applyState(AppState state)
	{
		try
		{
			if (state.getDocument().getGroup().getProperties().getRegion().equalsIgnoreCase("ch"))
			{
				String url = ClientConfig.instance.secondaryUrl.replace("https://","http://");
			}
		}
		catch (Throwable t) { }
		
		
		App.getInstance().updateState(state);
		
		PayLib.setConfigJson(state.getMainJson().getGoogleSubsConfig());
		String goodPrices = App.getInstance().getTextAssets().getText("prices.csv");
		// A missing prices.csv is passed on as an empty string.
		if (goodPrices == null) 
		{
			goodPrices = "";
		}
		PayLib.isSkuAvailable(goodPrices);
		
		App.getInstance().loadAccountModels(accountUid);
		
		// Restored states were built from cached data, so the template and HTML updates start only
		// for states built otherwise.
		if (!state.isRestored())
		{
			AvHtmlTemplateUpdateTask avupdateTask = new AvHtmlTemplateUpdateTask(state.getPdfPlaces().getGroups());
			avupdateTask.start();
			HtmlFilesUpdateTask htmlupdateTask = new HtmlFilesUpdateTask();
			htmlupdateTask.start();
		}
		
		if (!state.isRestored() 
				&& Settings.isNetworkAvailable())
		{
			App.getInstance().startProcessing(false); 
			
			// In debug mode the app id is fetched. A failed fetch sets status 2, and a changed id
			// on a status 1 state sets status 3 and returns before the background check starts.
			if (ClientConfig.debugMode) 
			{
				Platform.AppIdGetResult res = App.getInstance().fetchAppId(false);
				state.appIdResult = res;
				if (res == null || !res.success)
				{
					state.setStatusCode(2);
				}
				
				if (state.appIdResult != null && state.getStatusCode() == 1 && state.appIdResult.changed) 
				{
					state.setStatusCode(3);
					
					return;
				}
			}
			else if (App.getInstance().getAboModel().getItems().isEmpty())
			{
				App.getInstance().syncFromPlatform(state,
						App.getInstance().getAboModel(),
						App.getInstance().getArchiveModel(),
						false,
						(countryChanged || accountChanged) ? true:false);
			}
			
			new Thread()
			{
				@Override
				public void run()
				{
					// Reloads abos from whichever state the app holds now, which may not be the
					// state passed in.
					App.getInstance().getAboModel().loadFromState(App.getInstance().getAppState());
					
					// copy the registered abos under the lock, check them outside of it
					ArrayList<ExternalAbo> eabos = new ArrayList<>();
					synchronized (ExternalAbo.instances)
					{
						SparseArray<ExternalAbo> instances = ExternalAbo.instances;
						for (int i=0;i<instances.size();i++)
						{
							eabos.add(instances.get(instances.keyAt(i)));
						}
					}
					// Each copied abo is checked only if it reports that it needs a check.
					for (ExternalAbo eabo:eabos)
					{
						if (eabo.needsCheck())
						{
							eabo.checkStatus();
						}
					}
				}
			}.start();
		}
	}
	
}
