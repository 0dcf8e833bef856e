/*
 * Turns the server's main configuration object into a MainJSON whose getters expose service URLs,
 * modification stamps, per-country place data, parameters and settings. Both entry points,
 * fromJsonString for a single object and findByAppId for an array searched by appId, pass into
 * parseObject. parseObject reads required keys with get*, where a missing key throws JSONException
 * and aborts the whole parse, and reads optional keys through opt*, has() checks or try/catch
 * fallbacks. Parsing also rewrites the company id and URL templates in the shared ClientConfig.
 * The kept raw text is what P4PCache saves and later parses again, so a cached copy repeats the
 * same parse and its side effects.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;

import java.io.DataOutput;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances are filled only by parseObject; through the implicit constructor, parameters,
 * countryPdfPlaces, feedbackEmails and filesHtml stay null.
 */
public class MainJSON implements P4PCache.P4PCacheable {
	/**
	 * The text this object was parsed from; P4PCache.save writes it under key 14 and toString
	 * returns it.
	 */
	private String rawJson;
	private String advertisementsModified;
	/**
	 * Each *ModifiedDate is parsed from its matching string with yyyy-MM-dd HH:mm:ss; a missing or
	 * unparseable string gives new Date(0), the epoch, which sorts before any real stamp.
	 */
	private Date advertisementsModifiedDate;
	private String appId;
	private int companyId;
	private String categoriesModified;
	private Date categoriesModifiedDate;
	private String pdfCategoriesJson;
	private String pdfCategoriesModified;
	private Date pdfCategoriesModifiedDate;
	private String avCategoriesModified;
	private Date avCategoriesModifiedDate;
	private String couponCheck;
	private String getAppIdUrl;
	private String paymentsBuyV2;
	private String paymentsList;
	private String paymentsProbeAbo;
	private String pdfPlacesModified;
	private Date pdfPlacesModifiedDate;
	private String productsJson;
	private String productsModified;
	private Date productsModifiedDate;
	private String pushServerUrl;
	private String registerDeviceUrl;
	private String resetAppIdUrl;
	private String setResetFlagUrl;
	
	private String unregisterDeviceUrl;
	private String updateText;
	
	private String impressumUrl = null;
	private String impressumModified = null;

	private String privacyUrl = null;
	private String privacyModified = null;
	
	private JSONObject filesHtmlJson;
	private List<FileHTML> filesHtml;
	
	private String minAndroidAppVersion;
	private String minKindleAppVersion;
	private String minBlackberryAppVersion;
	private HashMap<String, String> parameters = null;
	private String settingsJson;
	private P4PAppSettings appSettings;
	
	private String androidStoreLink;
	private String kindleStoreLink;
	private String blackberryStoreLink;
	
	private HashMap<String, String> feedbackEmails;

	private String downloadsReportUrl = null;

	private String richmediaIconsZipModified = null;
	private String richmediaIconsZipUrl = null;
    private String avTemplateZipModified = null;
    private String avTemplateZipAndroidUrl = null;
	private long avTemplateZipModifiedTime = 0; // parsed from avTemplateZipModified

	/**
	 * Never reassigned after initialisation, so isCacheEnabled always returns true and
	 * P4PCache.putMainJson always keeps the object.
	 */
	private boolean cacheEnabled_init = true;

	private boolean inAppMsg;
	
	private String p4plifeApiUrl;
	private String bundlesJsonUrl;
	private String bundlesJsonModified;
	private Date bundlesJsonModifiedDate;

	private String akamaiUrl;
	
	
	private HelloMessage helloMessage;

	/**
	 * P4PCache.save stores a MainJSON by its raw text under key 14, so it does not reach this
	 * method for this type.
	 */
	@Override
	public void write(DataOutput d) {

	}

	/**
	 * Used by FileHTML; parseObject parses its stamps with its own local formatter of the same
	 * pattern.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private HashMap<String, CountryPdfPlaceJSON> countryPdfPlaces;

	/**
	 * One entry of the filesHTML object; the entry's key becomes name.
	 */
	public class FileHTML {
		public final String name;
		public final String url;
		public final Date modifiedDate;
		public FileHTML(String name, JSONObject json) throws ParseException {
			this.name = name;
			this.url = json.optString("url", null);
			// url is null when missing; a missing or malformed modified value makes parse throw,
			// which aborts the constructor and ends the filesHTML loop in parseObject.
			this.modifiedDate = dateFormat.parse(json.optString("modified", null));
		}
	}

	/**
	 * Keys are read in a fixed order, and the first missing required key throws out of this
	 * method, so no partial MainJSON is returned; ClientConfig has already been changed if the
	 * failure comes after companyId.
	 */
	private static MainJSON parseObject(JSONObject jsonObject, String data) throws JSONException{
		MainJSON json = new MainJSON();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		json.rawJson = data;

		json.countryPdfPlaces = new HashMap<String, CountryPdfPlaceJSON>();

		// The value is discarded, but getString still throws when the key is missing, so the key
		// is required; the same holds for the other discarded get* calls below.
		jsonObject.getString("advertisementsJSON");
		json.advertisementsModified = jsonObject.getString("advertisementsJSONUpdate");
		try{ json.advertisementsModifiedDate = dateFormat.parse(json.advertisementsModified); }catch(Throwable t){json.advertisementsModifiedDate = new Date(0);};

		json.appId = jsonObject.getString("appId");

		jsonObject.optString("categoriesJSON");
		json.categoriesModified = jsonObject.optString("categoriesJSONUpdate");
		// optString gives an empty string for a missing key, which makes parse throw
		// ParseException; parse(null) throws NullPointerException. Catching Throwable maps both
		// cases to the epoch.
		try{ json.categoriesModifiedDate = dateFormat.parse(json.categoriesModified); }catch(Throwable t){json.categoriesModifiedDate = new Date(0);};

		json.pdfCategoriesJson = jsonObject.getString("pdfCategoriesJSON");
		json.pdfCategoriesModified = jsonObject.getString("pdfCategoriesJSONUpdate");
		try{ json.pdfCategoriesModifiedDate = dateFormat.parse(json.pdfCategoriesModified); }catch(Throwable t){json.pdfCategoriesModifiedDate = new Date(0);};
		json.avCategoriesModified = jsonObject.optString("avCategoriesJSONUpdate");
		try{ json.avCategoriesModifiedDate = dateFormat.parse(json.avCategoriesModified); }catch(Throwable t){json.avCategoriesModifiedDate = new Date(0);};

		// companyId is required and must be readable as an int; ClientConfig is changed right
		// after it, before the remaining required keys are checked.
		json.companyId = jsonObject.getInt("companyId");
		ClientConfig config = ClientConfig.instance;
		// Side effect: this parse overwrites the global company id and URL templates in ClientConfig, so the
		// last parsed MainJSON wins. Each template takes place id, document id and then an id or
		// file name, in that order.
		config.companyId = json.companyId;
		// URL templates for covers and files of this company
		config.coverBigUrlFormat = config.baseUrl + "/pdf/published/company/" + config.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover-big.jpg";
		// With companyId 7, String.format(config.coverUrlFormat, 3, 12, 12) gives baseUrl followed
		// by /pdf/published/company/7/pdfplace/3/pages/12/pdf-12-page-0-cover.jpg.
		config.coverUrlFormat = config.baseUrl + "/pdf/published/company/" + config.companyId + "/pdfplace/%d/pages/%d/pdf-%d-page-0-cover.jpg";
		config.fileUrlFormat = config.baseUrl + "/pdf/published/company/" + config.companyId + "/pdfplace/%d/files/%d/%s";

		jsonObject.getString("companyName");
		json.couponCheck = jsonObject.getString("couponCheck");
		jsonObject.getString("crashreportURL");
		json.getAppIdUrl = jsonObject.getString("getAppIdUrl");
		String minAppVersion = jsonObject.getString("minVersion");
		json.paymentsBuyV2 = jsonObject.getString("paymentsBuyV2");
		json.paymentsList = jsonObject.getString("paymentsList");
		json.paymentsProbeAbo = jsonObject.getString("paymentsProbeAbo");

		json.pdfPlacesModified = jsonObject.getString("pdfPlacesJSONUpdate");
		try{ json.pdfPlacesModifiedDate = dateFormat.parse(json.pdfPlacesModified); }catch(Throwable t){json.pdfPlacesModifiedDate = new Date(0);};

		json.productsJson = jsonObject.getString("productsJSON");
		json.productsModified = jsonObject.getString("productsJSONUpdate");
		try{ json.productsModifiedDate = dateFormat.parse(json.productsModified); }catch(Throwable t){json.productsModifiedDate = new Date(0);}

		json.bundlesJsonUrl = jsonObject.optString("bundlesJSONUrl");
		json.bundlesJsonModified = jsonObject.optString("bundlesJSONModified");
		try{ json.bundlesJsonModifiedDate = dateFormat.parse(json.bundlesJsonModified); }catch(Throwable t){json.bundlesJsonModifiedDate = new Date(0);};

		jsonObject.getString("pubPdfPlacesJSON");
		jsonObject.getString("pubPdfPlacesJSONZIP");

		json.pushServerUrl = jsonObject.getString("pushServerUrl");
		jsonObject.optBoolean("ratePopup", false);
		json.registerDeviceUrl = jsonObject.getString("registerDeviceUrl");
		jsonObject.getInt("renderTimeout");
		jsonObject.getInt("topTitleLimit");

		json.unregisterDeviceUrl = jsonObject.getString("unregisterDeviceUrl");
		json.updateText = jsonObject.getString("updateText");

		// has() before getString makes these keys optional: an absent key leaves null instead of
		// failing the parse.
		json.impressumUrl = jsonObject.has("impressumUrl") ? jsonObject.getString("impressumUrl") : null;
		json.impressumModified = jsonObject.has("impressumModified") ? jsonObject.getString("impressumModified") : null;

		json.privacyUrl = jsonObject.has("privacyUrl") ? jsonObject.getString("privacyUrl") : null;
		json.privacyModified = jsonObject.has("privacyModified") ? jsonObject.getString("privacyModified") : null;
		// optJSONObject returns null when filesHTML is missing or is not an object.
		json.filesHtmlJson = jsonObject.optJSONObject("filesHTML");
		try{
			// The list is created before the loop. If filesHtmlJson is null, the
			// NullPointerException from keys() is caught and filesHtml stays empty. If one entry
			// fails to parse, the entries read before it are kept and the rest are skipped.
			json.filesHtml = new ArrayList<MainJSON.FileHTML>();
			Iterator<String> it = json.filesHtmlJson.keys();
			while(it.hasNext()){
				String key = it.next();
				// json.new binds the entry to the object being built, so FileHTML parses with that
				// object's dateFormat field.
				FileHTML fileHTML = json.new FileHTML(key, json.filesHtmlJson.getJSONObject(key));
				json.filesHtml.add(fileHTML);
			}
		}catch(Throwable t){t.printStackTrace();}

		json.setResetFlagUrl = jsonObject.getString("setResetFlagUrl");
		json.resetAppIdUrl = jsonObject.getString("resetAppIdUrl");
        if(jsonObject.has("jtsvAboServerUrl")) jsonObject.getString("jtsvAboServerUrl");
		
		json.inAppMsg = jsonObject.optBoolean("inAppMsg", false);	
		json.p4plifeApiUrl = jsonObject.optString("p4plifeApiUrl", null);

		// Always a non-null map after parsing, and empty when parameters is absent; getParameter,
		// getLicenseKey, getGpProductMapping and getGoogleSubsConfig all read from it.
		json.parameters = new HashMap<String, String>();
		if(jsonObject.has("parameters")){
			JSONObject params = jsonObject.getJSONObject("parameters");
			Iterator<String> it = params.keys();
			while(it.hasNext()){
				String key = it.next();
				String value = params.getString(key);
				json.parameters.put(key, value);
			}
		}

		json.minAndroidAppVersion = jsonObject.optString("minAndroidAppVersion", null);
		// A missing key gives null and an empty string counts as absent too; both fall back to the
		// version ClientConfig.getAppVersion returns. The Kindle and Blackberry values below
		// follow the same rule.
		if(json.minAndroidAppVersion == null || json.minAndroidAppVersion.length() <=0){
			App.getInstance().getApplicationContext();
			json.minAndroidAppVersion = ClientConfig.instance.getAppVersion();
		}
		
		json.minKindleAppVersion = jsonObject.optString("minKindleAppVersion", null);
		if(json.minKindleAppVersion == null || json.minKindleAppVersion.length() <=0){
			App.getInstance().getApplicationContext();
			json.minKindleAppVersion = ClientConfig.instance.getAppVersion();
		}
		json.minBlackberryAppVersion = jsonObject.optString("minBlackberryAppVersion", null);
		if(json.minBlackberryAppVersion == null || json.minBlackberryAppVersion.length() <=0){
			App.getInstance().getApplicationContext();
			json.minBlackberryAppVersion = ClientConfig.instance.getAppVersion();
		}
		
		// optString gives an empty string when settings is missing; P4PAppSettings.fromJson then
		// cannot build a JSONObject and returns null, so getAppSettings can return null.
		json.settingsJson = jsonObject.optString("settings");
		json.appSettings = P4PAppSettings.fromJson(json.settingsJson);
		
		String appStoreLink = jsonObject.optString("appStoreLink", "");
		json.androidStoreLink = jsonObject.optString("androidStoreLink", "");
		json.kindleStoreLink = jsonObject.optString("kindleStoreLink", "");
		json.blackberryStoreLink = jsonObject.optString("blackberryStoreLink", "");
		
		if(jsonObject.has("androidPricesCsvModified")) jsonObject.getString("androidPricesCsvModified");
		if(jsonObject.has("androidPricesCsvUrl")) jsonObject.getString("androidPricesCsvUrl");

		String externalAbo = jsonObject.optString("externalAbo", null);
		
		json.downloadsReportUrl =  jsonObject.optString("downloadsReportUrl", null);
		
		// Enabled only when messageActive reads as an int above 0; a missing or non-numeric value
		// gives 0.
		boolean enabled = jsonObject.optInt("messageActive", 0) > 0;
		json.helloMessage = HelloMessage.create(jsonObject.optJSONObject("helloMessages"), enabled );

		// Required: a missing countryPdfPlaceJSON object aborts the parse. Each of its keys maps
		// to an array of objects.
		JSONObject countryPdfPlaceJSON = jsonObject.getJSONObject("countryPdfPlaceJSON");
		Iterator<String> countryIter = countryPdfPlaceJSON.keys();
			while(countryIter.hasNext()){
				// One item per country is created before the array loop, so every array element
				// overwrites the same item's fields and puts it again: for [a, b] the map holds
				// b's values. An empty array puts nothing, and getCountryPdfPlace then returns
				// null for that country.
				CountryPdfPlaceJSON item = json.new CountryPdfPlaceJSON();
				String countryCode = countryIter.next();
				JSONArray jsonItemArr = countryPdfPlaceJSON.getJSONArray(countryCode);
				for(int i=0; i<jsonItemArr.length(); i++){
					JSONObject arrItem = jsonItemArr.getJSONObject(i);
					item.pubPdfPlacesZip 	 = arrItem.getString("pubPdfPlacesJSONZIP");
					item.advertisementsJson  = arrItem.getString("advertisementsJSON");
					arrItem.getString("pubPdfPlacesJSON");
					item.categoriesJson = arrItem.getString("categoriesJSON");
					item.pdfCategoriesJson = arrItem.getString("pdfCategoriesJSON");
					item.avCategoriesJson = arrItem.optString("avCategoriesJSON");
					json.countryPdfPlaces.put(countryCode, item);
				}
			}

		JSONObject feedback = null;
		// The Android block is preferred over the generic feedbackEmail; when neither exists,
		// feedbackEmails stays an empty map.
		if(jsonObject.has("feedbackEmailAndroid")){
			feedback = jsonObject.getJSONObject("feedbackEmailAndroid");
		}else if(jsonObject.has("feedbackEmail")){
			feedback = jsonObject.getJSONObject("feedbackEmail");
		}
		json.feedbackEmails = new HashMap<String, String>();
		if(feedback != null){
			Iterator<?> feedbackIter = feedback.keys();
			while(feedbackIter.hasNext()){
				String lang = (String)feedbackIter.next();
				String value = feedback.getString(lang);
				json.feedbackEmails.put(lang, value);
			}
		}
		try{
			// Both keys must be present: if the URL is missing, the stamp already read is reset to
			// null as well.
			json.richmediaIconsZipModified = jsonObject.getString("richmediaIconsZipModified");
			json.richmediaIconsZipUrl = jsonObject.getString("richmediaIconsZipUrl");
		}catch(Throwable t){
			json.richmediaIconsZipModified = null;
			json.richmediaIconsZipUrl = null;
		}

		json.avTemplateZipModified = jsonObject.optString("avTemplateZipModified", null);
		try{
			// For a missing key parse receives null and throws, so the time is 0 whenever the
			// stamp is absent or malformed.
			json.avTemplateZipModifiedTime = dateFormat.parse(json.avTemplateZipModified).getTime();
		}catch(Throwable t){
			json.avTemplateZipModifiedTime = 0;
		}
		json.avTemplateZipAndroidUrl = jsonObject.optString("avTemplateZipAndroidUrl", null);
		// The generic avTemplateZipUrl is used only when the Android-specific URL is missing.
		if(json.avTemplateZipAndroidUrl == null){
			json.avTemplateZipAndroidUrl = jsonObject.optString("avTemplateZipUrl", null);
		}
		// optString without a fallback gives an empty string, not null, when the key is missing.
		json.akamaiUrl = jsonObject.optString("akamaiUrl");

		boolean probeAboOncePerApp = jsonObject.optString("probeAboOncePerApp", "0").equals("1");

		String openIssueCollectorUrl = jsonObject.optString("openIssueCollectorUrl", null);

		return json;
	}
	
	/**
	 * rawJson keeps data exactly as it was given.
	 */
	public static MainJSON fromJsonString(String data) throws JSONException {
		JSONObject jsonObject = new JSONObject(data);
		return parseObject(jsonObject, data);
	}

	/**
	 * 
	 * @param data JSON-Array
	 * @param appId the appId to look for
	 * @return the parsed entry with the given appId, or null if there is none
	 */
	public static MainJSON findByAppId(String data, String appId) throws JSONException {
		// Entries without appId are skipped and the first match wins, so later duplicates are
		// ignored; an element that is not an object throws JSONException.
		JSONArray jsonArr = new JSONArray(data);
		for(int i=0; i<jsonArr.length(); i++){
			JSONObject jsonObject = jsonArr.getJSONObject(i);
			if(jsonObject.has("appId") && jsonObject.getString("appId").equals(appId)){
				// rawJson becomes this entry's re-serialised text rather than the whole array, so
				// the cached copy later reloads through fromJsonString as a single object.
				return parseObject(jsonObject, jsonObject.toString());
			}
		}
		return null;
	}

	/**
	 * Filled only by parseObject; only the zip field is readable from outside.
	 */
	public class CountryPdfPlaceJSON{
		private String pubPdfPlacesZip;
		private String advertisementsJson;
		private String categoriesJson;
		private String pdfCategoriesJson;
		private String avCategoriesJson;
		public String getPubPdfPlacesZip(){
			return pubPdfPlacesZip;
		}
	}

	public boolean isInAppMsg(){
		return inAppMsg;
	}

	public String getMinAndroidAppVersion() {
		return minAndroidAppVersion;
	}

	public String getP4plifeApiUrl() {
		return p4plifeApiUrl;
	}

	/**
	 * The store licence key from the config parameters, null when the config has none.
	 */
	public String getLicenseKey() {
		return getParameter("licenseKey");
	}

	public String getParameter(String key) {
		// parameters is assigned only in parseObject; on an instance made through the bare
		// constructor it is still null.
		return parameters.get(key);
	}
	
	public HashMap<String, String> getParameters() {
		return parameters;
	}

	public String getPaymentsBuyV2() {
		return paymentsBuyV2;
	}

	public String getPaymentsList() {
		return paymentsList;
	}
	
	public String getPaymentsProbeAbo() {
		return paymentsProbeAbo;
	}

	public String getPdfPlacesModified() {
		return pdfPlacesModified;
	}

	public Date getPdfPlacesModifiedDate() {
		return pdfPlacesModifiedDate;
	}

	public String getPushServerUrl() {
		return pushServerUrl;
	}

	public String getRegisterDeviceUrl() {
		return registerDeviceUrl;
	}

	public String getResetAppIdUrl(){
		return resetAppIdUrl;
	}
	
	public String getRichmediaIconsZipModified() {
		return richmediaIconsZipModified;
	}

	public String getRichmediaIconsZipUrl() {
		return richmediaIconsZipUrl;
	}
	
	public String getSetResetFlagUrl(){
		return setResetFlagUrl;
	}
	public String getRawJson() {
		return rawJson;
	}

	public String getUnregisterDeviceUrl() {
		return unregisterDeviceUrl;
	}

	public String getUpdateText() {
		return updateText;
	}

	public boolean isCacheEnabled(){
		return cacheEnabled_init;
	}

	public String getAkamaiUrl() {
		return akamaiUrl;
	}

	public String getAndroidStoreLink() {
		return androidStoreLink;
	}

	public String getAppId() {
		return appId;
	}

	public P4PAppSettings getAppSettings() {
		return appSettings;
	}
	
	public String getSettingsJson() {
		return settingsJson;
	}

	public long getAvTemplateZipModifiedTime() {
		return avTemplateZipModifiedTime; 
	}

	public String getAvTemplateZipAndroidUrl() {
		return avTemplateZipAndroidUrl;
	}

	public String getBundlesJsonModified() {
		return bundlesJsonModified;
	}

	public Date getBundlesJsonModifiedDate() {
		return bundlesJsonModifiedDate;
	};

	public String getBundlesJsonUrl() {
		return bundlesJsonUrl;
	};

	public int getCompanyId() {
		return companyId;
	}
	
	/**
	 * Null for an unknown country or for one whose array was empty.
	 */
	public CountryPdfPlaceJSON getCountryPdfPlace(String country){
		return countryPdfPlaces.get(country);
	}

	public String getCouponCheck() {
		return couponCheck;
	}

	public String getPrivacyModified() {
		return privacyModified;
	}

	public String getPrivacyUrl() {
		return privacyUrl;
	}

	public HashMap<String, String> getFeedbackEmails() {
		return feedbackEmails;
	}

	/**
	 * Empty, not null, after parseObject when filesHTML is missing or its first entry fails.
	 */
	public List<FileHTML> getFilesHtml() {
		return filesHtml;
	}

	@Override
	public String toString() {
		if(rawJson != null) return rawJson;
		return "noData";
	}

	public String getAppIdUrl() {
		return getAppIdUrl;
	}

	public String getGpProductMapping(){
		return parameters.get("gpProductMapping");
	}

	public String getGoogleSubsConfig(){
		return parameters.get("googleSubsConfig");
	}

	public HelloMessage getHelloMessage(){
		return helloMessage;
	}


	public String getImpressumUrl() {
		return impressumUrl;
	}

	public String getImpressumModified() {
		return impressumModified;
	}


}
