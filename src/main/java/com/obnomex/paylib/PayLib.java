package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * In-Purchases basic interface.
 *
 */

public abstract class PayLib {

	protected Context context;
	/**
	 * By default this strips a version suffix such as ".v12" at a word boundary. It can be
	 * replaced through setConfigJson.
	 */
	protected String suffixRegex = "\\.v[0-9]{1,3}\\b";
	protected JSONObject config;
	/**
	 * Public key (base64) the store's purchase signatures are checked with; set from the app config.
	 */
	protected String licenseKey;

	protected PayLib( Context context ) {
		this.context = context;
	} // PayLib

	private static PayLib instance;

	public abstract void queryItemData( PayLibItemDataListener dl, List<String> productIds, String subscriptionSkuSuffix );

	// Not implemented: always false.
	public static boolean isSkuAvailable( String sku ) {
		return false;
	}

	public static PayLib getInstance() {
		return PayLib.instance;
	}


	public abstract String purchase(Activity activ, PayLibPurchaseListener pl, SkuItem sku, Object userData);

	public abstract boolean restorePurchases(PayLibRestoreListener rl, Object userData);

	public synchronized String getAccountUid() {
		return "NULL_ACCOUNT_UID";
	}

	public interface PayLibItemDataListener {
		void onItemDataLoaded( List<SkuItem> loadedSkus );
	}

	public interface PayLibPurchaseListener {
		void onPurchaseResult(String prodId, SkuItem prod, boolean purchaseSuccess, Object userData);
	}

	/**
	 * Receives what a restore finds in the store: one-time purchases, running subscriptions, and
	 * a final call once all were handed over.
	 */
	public interface PayLibRestoreListener {
		void onPurchaseResult(String productId, String accountId, Object meta, String serverAccountId, String orderId, String gpProductId);

		void processAutoAbo(String productId, String accountId, Object payload, String serverAccountId, Date from, Date until, String orderId, String gpProductId);

		void reapplyDownloads(boolean delete, int version);
	}

	/**
	 * Opens the connection to the store; calls made before it is up wait for it.
	 */
	public abstract void connect();

	/**
	 * Hands an activity result to the store library.
	 * @return true if the result belonged to a purchase started here
	 */
	public abstract boolean onActivityResult(int requestCode, int resultCode, Intent data);

	public static void setLicenseKey(String licenseKey) {
		// Without an instance there is nothing to check signatures with yet.
		if (instance != null)
			instance.licenseKey = licenseKey;
	}


	/**
	 * Any previous instance is released first, so only one PayLib is ever active.
	 */
	public static boolean initNoPayLib(Context context) {
		if (instance != null) {
			instance.release();
			instance = null;
		}

		try {
			instance = new NoPayLib(context);
		} catch (Throwable e) {
			return false;
		}
		return true;
	}

	public static boolean initGooglePlay(Context context, String licenseKey, boolean testMode) {
		// This clears the mapping before switching to Google Play. initNoPayLib keeps it.
		SkuItem.skuMapping = null;
		if (instance != null) {
			instance.release();
			instance = null;
		}

		try {
			instance = new PayLibGooglePlayApi(context, licenseKey);
		} catch (Throwable e) {
			return false;
		}

		return true;
	}

	protected String stripSuffix(String sku) {
		if(suffixRegex != null) {
			// Only the first match is removed.
			sku = sku.replaceFirst(suffixRegex, "");
		}

		return sku;
	}

	protected String applyConfigSuffix(String sku) {
		if(config != null) {
			// A config entry keyed by the SKU gives the suffix to append. Without one, the SKU is
			// left unchanged.
			String suffix = config.optString(sku, null);
			if(suffix != null) {
				sku = sku + suffix;
			}
		}

		return sku;
	}

	public static DictionarySkuMapping getSkuMapping() {
		return SkuItem.skuMapping;
	}

	/**
	 * A mapping that fails to parse is logged and clears the mapping, so SKUs fall back to plain
	 * lower-casing.
	 */
	public static void setSkuMapping(String value) {
		try {
			SkuItem.skuMapping = new DictionarySkuMapping(value);
		} catch (Throwable e) {
			Log.e("PayLib", "setDictionarySkuMapping failed on skuMappingJsonStr: " + value, e);
			SkuItem.skuMapping = null;
		}
	}

	/**
	 * Config has the sku suffixes and optionally the suffix regex under "suffixesRegEx".
	 * @param configJsonStr
	 * @return true if the config was parsed
	 */
	public static boolean setConfigJson(String configJsonStr) {
		boolean result = false;

		PayLib instance = getInstance();
		// Has no effect and returns false before an init call, or when the string is null.
		if(instance != null && configJsonStr != null) {
			try {
				instance.config = new JSONObject(configJsonStr);

				if(instance.config.has("suffixesRegEx")) {
					instance.suffixRegex = instance.config.getString("suffixesRegEx");
					// The regex key is removed so it is not mistaken for a SKU suffix entry.
					instance.config.remove("suffixesRegEx");
				}
				result = true;
			} catch (Throwable e) {
			}
		}

		return result;
	} // setConfigJson

	public boolean hasConfigKey(String key) {
		if(config != null) return config.has(key);
		return false;
	}

	public abstract void release();

} // abstract class PayLib
