/*
 * Builds the start-up messages from a server JSON configuration. create splits the JSON into five
 * language-keyed maps: normal, update, end-of-life, tutorial and first-start. For the entry
 * matching the saved language code, it downloads each text that the app's text store reports as
 * needing an update and stores it under a fixed key. The shown flags set along the way and the
 * getters that read stored texts back tell the UI what to display, and the reset and dismiss
 * methods clear those flags afterward. The tutorial is a zip archive that is downloaded into a
 * temporary file and unpacked into a hidden folder, which prepareTutorial checks before falling
 * back to a bundled asset.
 */
package com.obnomex.p4p.model;

import android.net.Uri;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;
import com.obnomex.util.VersionComparator;
import com.obnomex.util.download.zip.ZipDlManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class HelloMessage {
	/**
	 * Set only inside create and cleared by the reset and dismiss methods; they start false, so a
	 * category is flagged only once its text has been fetched or is already stored.
	 */
	private boolean normalShown = false;
	private boolean updateShown = false;
	private boolean eolShown = false;
	
	/**
	 * Keyed by language code and filled by parseMessages; they stay null when create skips the
	 * download branch.
	 */
	private HashMap<String, HelloMessageObject> normalMessages;
	private HashMap<String, HelloMessageObject> updateMessages;
	private HashMap<String, HelloMessageObject> eolMessages;
	private HashMap<String, HelloMessageObject> tutorialMessages;
	private HashMap<String, HelloMessageObject> firstStartMessages;
	
	/**
	 * Pattern used by fromJson to parse each entry's messageModified value (year-month-day
	 * hour:minute:second).
	 */
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	public static HelloMessage create(JSONObject json, boolean download) {
		HelloMessage msg = new HelloMessage();
		
		// Without download or JSON, no map is built and no stored text is deleted; only the
		// tutorial path is prepared.
		if (download && json != null) {					
			msg.normalMessages = new HashMap<String, HelloMessageObject>();
			msg.updateMessages = new HashMap<String, HelloMessageObject>();
			msg.eolMessages = new HashMap<String, HelloMessageObject>();
			msg.tutorialMessages = new HashMap<String, HelloMessageObject>();
			msg.firstStartMessages = new HashMap<String, HelloMessageObject>();
			
			// optJSONObject yields null for a missing category, and parseMessages then leaves that
			// map empty.
			parseMessages(json.optJSONObject("Normal"), msg.normalMessages);
			parseMessages(json.optJSONObject("Update"), msg.updateMessages);														
			parseMessages(json.optJSONObject("EOL"), msg.eolMessages);
			parseMessages(json.optJSONObject("Tutorial"), msg.tutorialMessages);
			parseMessages(json.optJSONObject("FirstStart"), msg.firstStartMessages);
			
			// The language code is the lookup key in every map, so each category handles at most
			// one entry per call.
			String savedVer = Settings.getInstance().getLanguageCode();
			
	    	if (msg.normalMessages != null && msg.normalMessages.containsKey(savedVer)) {
		        	HelloMessageObject nor = msg.normalMessages.get(savedVer);
		        	
		        	// Fetches only when the URL is non-empty and needsUpdate agrees; otherwise the
		        	// stored text is kept and normalShown stays false.
		        	if (nor.messageUrl != null && nor.messageUrl.length() > 0 && App.getInstance().getTextAssets().needsUpdate("NORMAL_MESSAGE", nor.modified, savedVer)) {
						try {
							HttpHelper.Response<String> resp = HttpHelper.fetch(nor.messageUrl);
							// Turning a failed status into an exception skips the store call, so
							// nothing is recorded and the next create retries the download.
							if (!resp.isSuccess()) throw new Exception("HTTP " + resp.getCode());
							msg.normalShown = true;
							App.getInstance().getTextAssets().storeTextWithLang("NORMAL_MESSAGE", resp.getBody(), nor.modified, savedVer);
						} catch (Exception e) {
							// Do not add to db, so it'll be downloaded next time
						}
		        	}		        	
		} else {
			// When the language has no normal entry, its stored text is removed so
			// getNormalMessage no longer returns stale content.
			msg.normalShown = false;
			App.getInstance().getTextAssets().deleteText("NORMAL_MESSAGE");
		}
	    	
	    String defaultCompare;
	    // The installed version name is compared against each entry's minVersion and against the
	    // dismissed version.
	    defaultCompare = Settings.getAppVersionName(App.getInstance());  	
	    											
    	if (msg.updateMessages != null && msg.updateMessages.containsKey(savedVer)) {
		        	HelloMessageObject nor = msg.updateMessages.get(savedVer);
		        	
		        	if (nor.messageUrl != null && nor.messageUrl.length() > 0 && App.getInstance().getTextAssets().needsUpdate("UPDATE_MESSAGE", nor.modified, savedVer)) {
						try {
							HttpHelper.Response<String> resp = HttpHelper.fetch(nor.messageUrl);
							if (!resp.isSuccess()) throw new Exception("HTTP " + resp.getCode());
							
							App.getInstance().getTextAssets().storeTextWithLang("UPDATE_MESSAGE", resp.getBody(), nor.modified, savedVer);
							
							// Slot 8 holds the version that dismissUpdateMessage writes.
							String savedDismiss = Settings.getInstance().getString(8, null);
							
							if (VersionComparator.compare(nor.minVersion, defaultCompare) == 0) {
								// Shown only if compare returns 0 for minVersion against the app
								// version, and no dismissal is saved or compare of the saved
								// version against the app version is greater than 0. Right after a
								// dismissal the saved value equals the app version, so compare
								// returns 0, the test fails and the message stays hidden.
								if (savedDismiss == null || VersionComparator.compare(savedDismiss, defaultCompare) > 0) {
									msg.updateShown = true;
								}
							}
						} catch (Exception e) {
							// Do not add to db, so it'll be downloaded next time
						}
		        	} else if (App.getInstance().getTextAssets().getText("UPDATE_MESSAGE") != null) {
		        		try {
		        			String savedDismiss = Settings.getInstance().getString(8, null);
		        			
		        			if (VersionComparator.compare(nor.minVersion, defaultCompare) == 0) {
								if (savedDismiss == null || VersionComparator.compare(savedDismiss, defaultCompare) > 0) {
									msg.updateShown = true;
								}
							}
		        		} catch (Throwable e) {
		        			e.printStackTrace();
		        		}
		        	}
		} else {
			msg.updateShown = false;
			App.getInstance().getTextAssets().deleteText("UPDATE_MESSAGE");
		}
					    	
    	if (msg.eolMessages != null && msg.eolMessages.containsKey(savedVer)) {
		        	HelloMessageObject nor = msg.eolMessages.get(savedVer);
		        	
		        	// End-of-life follows the same fetch, store or delete steps as the normal
		        	// message.
		        	if (nor.messageUrl != null && nor.messageUrl.length() > 0 && App.getInstance().getTextAssets().needsUpdate("EOL_MESSAGE", nor.modified, savedVer)) {
						try {
							HttpHelper.Response<String> resp = HttpHelper.fetch(nor.messageUrl);
							if (!resp.isSuccess()) throw new Exception("HTTP " + resp.getCode());
							msg.eolShown = true;
							App.getInstance().getTextAssets().storeTextWithLang("EOL_MESSAGE", resp.getBody(), nor.modified, savedVer);
						} catch (Exception e) {
							// Do not add to db, so it'll be downloaded next time
						}
		        	}		        	
		} else {
			msg.eolShown = false;
			App.getInstance().getTextAssets().deleteText("EOL_MESSAGE");
		}
    	
    	final File tutorialDir = msg.getTutorialDir();	    	
    	String url = null;
    	Date dt = null;
    	String tutorialMinVer = null;
    	
    	if (msg.tutorialMessages != null && msg.tutorialMessages.containsKey(savedVer)) {			    		
		        	HelloMessageObject nor = msg.tutorialMessages.get(savedVer);			        	
		        	url = nor.messageUrl;
		        	dt = nor.modified;
		        	tutorialMinVer = nor.minVersion;
		} 
		        	
		        	// url and dt are both set only when the language has a tutorial entry with a
		        	// URL and a parseable date; otherwise the downloaded tutorial folder is
		        	// removed.
		        	if (url != null && dt != null) {
		    		boolean success = false;
		        		if (url.length() > 0 && App.getInstance().getTextAssets().needsUpdate("TUTORIAL_MESSAGE", dt, savedVer)) {        	        		        	        		
						try {						
							File tempTutorial = new File(App.getInstance().getApplicationContext().getExternalFilesDir(null), ".tempTutorial");
							success = msg.downloadTutorial(url, tutorialDir, tempTutorial);
							
							if (success) {
								// Records the tutorial URL with its modification date, so a later
								// needsUpdate check for this date and language can skip the
								// download.
								App.getInstance().getTextAssets().storeTextWithLang("TUTORIAL_MESSAGE", url, dt, savedVer);
							}
						} catch (Exception e) {						
							// Don't add to db, so it'll be downloaded next time						
						} finally {
							// remove a partially downloaded tutorial
							if (!success) {
								if (tutorialDir.exists()) {
								tutorialDir.delete();
								}
							}
						}
		        	}
		} else {
			if (tutorialDir.exists()) {
				tutorialDir.delete();
			}
		}

    	// Runs whether or not the download succeeded, with tutorialMinVer still null when the
    	// language has no tutorial entry.
    	msg.prepareTutorial(defaultCompare, tutorialMinVer);

    	if (msg.firstStartMessages != null && msg.firstStartMessages.containsKey(savedVer)) {
        	HelloMessageObject nor = msg.firstStartMessages.get(savedVer);

        	// First-start text is fetched and stored like the others, but no shown flag is set for
        	// it.
        	if (nor.messageUrl != null && nor.messageUrl.length() > 0 && App.getInstance().getTextAssets().needsUpdate("FIRST_START_MESSAGE", nor.modified, savedVer)) {
				try {
					HttpHelper.Response<String> resp = HttpHelper.fetch(nor.messageUrl);
					if (!resp.isSuccess()) throw new Exception("HTTP " + resp.getCode());
					App.getInstance().getTextAssets().storeTextWithLang("FIRST_START_MESSAGE", resp.getBody(), nor.modified, savedVer);
				} catch (Exception e) {
					// Do not add to db, so it'll be downloaded next time
				}
        	}
	} else {
		App.getInstance().getTextAssets().deleteText("FIRST_START_MESSAGE");
	}
		} else {		    			    	
	    	// Passing the app version as both arguments makes the minimum-version check compare
	    	// the version with itself.
	    	String defaultCompare = Settings.getAppVersionName(App.getInstance());
	    	msg.prepareTutorial(defaultCompare, defaultCompare);
		}    											

	return msg;
	}
	
	public void prepareTutorial(String appVer, String minTutver) {
		// Find the tutorial page for the given app version:
		// a downloaded tutorial, else the bundled asset, else none
		String tutLoadPath = null;
		
		// A missing minimum version, for example when create found no tutorial entry, defaults to
		// the app version.
		if (minTutver == null || minTutver.isEmpty()) {
			minTutver = appVer;
		}
		
		// first, check if we have a downloaded version		
		File tutDir = getTutorialDir();
		File indexFile = new File(tutDir, "index.html");
		
		// A downloaded index.html takes priority over the bundled asset.
		if (indexFile.exists()) {
			tutLoadPath = Uri.fromFile(indexFile).toString();			
		} else {
			// no downloaded data, fall back to the tutorial from assets
			InputStream is = null;
			
			try {
				is = App.getInstance().getResources().getAssets().open("tutorial.html");
				if (is != null) {
					is.close();
					tutLoadPath = "file:///android_asset/tutorial.html";
				} else {
					tutLoadPath = null;	
				}				
			} catch (Throwable e) {
				tutLoadPath = null;				
			}
		}
		
		if (tutLoadPath != null) {
			String savedVer = Settings.getInstance().getString(14, null);			
			
			// the results of these comparisons are currently unused
			if (VersionComparator.compare(minTutver, appVer) == 0) {
				if (savedVer != null && VersionComparator.compare(savedVer, appVer) <= 0) {
				}					
			}
			
			if (savedVer != null && VersionComparator.compare(savedVer, appVer) < 0) {
			}						
		}
	}
	
	/**
	 * Downloads the zip to tempTutorial, then extracts it into tutorialDir, returning true only
	 * when both phases finish; any failure returns false.
	 */
	private boolean downloadTutorial(String url, File tutorialDir, File tempTutorial) {
		InputStream is = null;
		FileOutputStream fos = null;
		
		if (url == null) {
			return false;
		}
		
		// A single 128 KiB buffer serves both the download loop and the extraction loop.
		byte[] buffer = new byte[131072];
		int read = 0;
		
		if (tempTutorial.exists()) {
			tempTutorial.delete();
		}
		
		// Clears the old folder before recreating it, so extraction starts from a fresh directory.
		if (tutorialDir.exists()) {
			tutorialDir.delete();
		}
		
		tutorialDir.mkdirs();
		
		try {					
			if (!tempTutorial.exists()) {
				tempTutorial.createNewFile();
			}
			
			// Opened in append mode, but the temporary file was deleted and recreated just before,
			// so writing starts at the beginning.
			fos = new FileOutputStream(tempTutorial, true);	
			ClientConfig client = ClientConfig.instance;
			// The HTTP client is created with the partner credentials from ClientConfig.
			OkHttpClient cl = HttpHelper.createClient(client.partnerId, client.partnerSecret);
							
			Request.Builder builder = new Request.Builder();
			builder.url(url);
											
			builder.header("User-Agent", ClientConfig.instance.buildUserAgent());
							
			Request request = builder.build();
			
			Response response = cl.newCall(request).execute();
			int res = response.code();
			
			// Any status of 400 or higher aborts the download before the body is read.
			if (res >= 400) {				
				throw new Exception("Bad HTTP response-" + res + " " + response.message());
			}

			is = response.body().byteStream();
			
			// read returns -1 at end of stream, and the loop also stops if a read returns 0 bytes.
			while ( (read = is.read(buffer)) > 0 ) {
				fos.write(buffer, 0, read);								
				try {
					Thread.sleep(5); // reduce cpu load 
				} catch (Exception e) { /* */ }
			}	
		} catch (Exception e) {
			// Returns false so that create's finally block removes the partly written tutorial
			// folder.
			error2();
			return false;
		} finally {
			try {
				fos.close();
			} catch (Exception e2) {
				/* */
			}
			
			try {
				is.close();
			} catch (Exception e2) {
				/* */
			}
		}
		
		ZipFile zipfile = null;
		
		try {
			// The second phase reopens the completed temporary file as a zip archive.
			zipfile = new ZipFile(tempTutorial);
			Enumeration<? extends ZipEntry> entries = zipfile.entries();

			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();				
				
				if (!entry.isDirectory()) {						
					File extFile = new File(tutorialDir.getPath() + "/" + entry.getName());
					
					// reject entries that would be extracted outside the tutorial dir
					if (!extFile.getCanonicalPath().startsWith(tutorialDir.getCanonicalPath())) {
						// Thrown by the path check just above; the catch below turns it into a
						// false return.
						throw new SecurityException("zt");
					}
					
					File parFile = extFile.getParentFile();
					
					if (parFile != null && !parFile.exists()) {
						// Creates any missing parent folders, since file entries can appear before
						// their directory entries.
						parFile.mkdirs();
					}
				
					FileOutputStream os = new FileOutputStream(extFile);
					is = zipfile.getInputStream(entry);
					
					while ( (read = is.read(buffer)) > 0 ) {
					 	os.write(buffer, 0, read);
					}
					
					os.close();
				} else {
					// zip-entry is a directory. we have to create this directory
					File file = new File(tutorialDir, entry.getName());
					if (!file.getCanonicalPath().startsWith(tutorialDir.getCanonicalPath())) {
						throw new SecurityException("zt");
					}
					
					file.mkdirs();
				}
			}
			
			zipfile.close();
			// The temporary zip is deleted only on success; the next download deletes any leftover
			// copy before starting.
			tempTutorial.delete();
			return true;
		} catch (Throwable e) {
			 error2();
			 return false;
		}
	}
	
	/**
	 * The folder is .tutorial under the app's external files directory, the same base used for the
	 * temporary zip.
	 */
	private File getTutorialDir() {
		File folder = App.getInstance().getApplicationContext().getExternalFilesDir(null);	
		File mainDir = new File(folder, ".tutorial");
		return mainDir;
	}
	
	/**
	 * Expects category → device key → language code → entry object, and adds each entry whose
	 * object fromJson can read.
	 */
	private static void parseMessages(JSONObject messages,
			HashMap<String, HelloMessageObject> map) {
		if (messages == null) {
			return;
		}
		
		// Tablets read only androidTab entries and other devices only androidSm entries.
		JSONObject tmp = messages.optJSONObject(App.getInstance().isTablet() ? "androidTab" : "androidSm");
		
		if (tmp != null) {
			Iterator<String> iter = tmp.keys();
			
			while (iter.hasNext()) {
				String key = iter.next();
				JSONObject object = tmp.optJSONObject(key);				
				// A non-object value gives null here and is skipped; a returned object may still
				// hold null fields.
				HelloMessageObject addObj = HelloMessageObject.fromJson(object);
				
				if (addObj != null) {
					map.put(key, addObj);
				}
			}
		}
	}
	
	/**
	 * Reads from the shared text store rather than this instance, so the result reflects whatever
	 * the last create stored.
	 */
	public String getEolMessage() {
		return App.getInstance().getTextAssets().getText("EOL_MESSAGE");
	}
	
	public String getNormalMessage() {						
		return App.getInstance().getTextAssets().getText("NORMAL_MESSAGE");
	}
	
	public String getUpdateMessage() {
		return App.getInstance().getTextAssets().getText("UPDATE_MESSAGE");
	}
		
	public void resetEolShown() {
		this.eolShown = false; 
	}
	
	public void resetNormalShown() {
		this.normalShown = false;
	}
	
	/**
	 * Persists the current app version to slot 8, which the update test in create reads, so the
	 * message stays hidden on later starts.
	 */
	public void dismissUpdateMessage() {		
		this.updateShown = false;
		String tempVer = Settings.getAppVersionName(App.getInstance());
		Settings.getInstance().setString(8, tempVer);
		Settings.getInstance().save();
	}
	
	public boolean isEolShown() {
		return eolShown;
	}
	
	public boolean isNormalShown() {
		return normalShown;	
	}
	
	public boolean isUpdateShown() {
		return updateShown;
	}
	
	private static class HelloMessageObject {
		public String messageUrl;
		public Date modified;
		public String minVersion;
		
		/**
		 * A missing or malformed messageModified leaves modified null, and for the tutorial
		 * category that is treated like a missing entry.
		 */
		public static HelloMessageObject fromJson(JSONObject object) {
			if (object == null) {
				return null;
			}
			
			HelloMessageObject toObj = new HelloMessageObject();											
			toObj.messageUrl = object.optString("messageUrl", null);
			
			try {
				toObj.modified = dateFormat.parse(object.optString("messageModified", ""));
			} catch (ParseException e) {
				toObj.modified = null;
			}
			
			toObj.minVersion = object.optString("minVersion", null);
			
			return toObj;
		}
	}
	
	private static void error2() {
		int error = ZipDlManager.defaultState;
	}
}
