package com.obnomex.paylib.googleplaylib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.google.util.Base64DecoderException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Google Play in-app billing (store billing API 3) behind the PayLib interface: item data query,
 * purchase flow, restore of owned purchases and release.
 * Every purchase the store reports is checked against the licence key (the app's RSA public key,
 * base64) before it is handed on; without a key nothing passes.
 */
public class PayLibGooglePlayApi extends PayLib {

	static final String TAG = "PayLibGooglePlayApi";

	static final int BILLING_API_VERSION = 3;
	/**
	 * onActivityResult handles only this request code and returns false for all others.
	 */
	static final int PURCHASE_REQUEST_CODE = 10001;

	static final String ITEM_TYPE_INAPP = "inapp";
	static final String ITEM_TYPE_SUBS = "subs";

	/**
	 * Any other code, including the -1 from responseCode, counts as a failure.
	 */
	static final int RESPONSE_OK = 0;

	static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

	/**
	 * The purchase waiting for its activity result.
	 */
	static class PendingPurchase {
		final PayLibPurchaseListener listener;
		final SkuItem sku;
		final Object userData;
		final String storeSku;

		PendingPurchase(PayLibPurchaseListener listener, SkuItem sku, Object userData, String storeSku) {
			this.listener = listener;
			this.sku = sku;
			this.userData = userData;
			this.storeSku = storeSku;
		}
	}

	/**
	 * Volatile so tasks on the billing thread can read the service without taking the lock.
	 */
	private volatile IInAppBillingService service;
	/**
	 * Connecting is true only while a bind succeeded and onServiceConnected has not run yet.
	 */
	private boolean connecting = false;
	private boolean bound = false;
	/**
	 * Tasks waiting for the connect; they are run once it answers or fails.
	 */
	private final List<Runnable> pendingTasks = new ArrayList<>();
	/**
	 * One thread, so store calls run one at a time, in the order they were handed in.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** lower-case app sku -> store sku, as used in the last item query */
	private final Map<String, String> storeSkus = new HashMap<>();
	/**
	 * At most one; a later purchase started before the result replaces it.
	 */
	private PendingPurchase pendingPurchase;

	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			synchronized (PayLibGooglePlayApi.this) {
				service = IInAppBillingService.Stub.asInterface(binder);
				connecting = false;
			}
			// Runs outside the lock; the tasks are handed to the executor, not run here.
			runPendingTasks();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (PayLibGooglePlayApi.this) {
				// Connecting stays false, so the next whenConnected binds again.
				service = null;
			}
		}
	};

	public PayLibGooglePlayApi(Context context, String licenseKey) {
		super(context);
		this.licenseKey = licenseKey;
	}

	@Override
	public synchronized void connect() {
		// Already connected or still waiting: a second bind is not started.
		if (service != null || connecting)
			return;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		try {
			bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
		} catch (Throwable t) {
			Log.e(TAG, "binding the store failed", t);
			bound = false;
		}
		// Connecting follows the bind result, so a failed bind never leaves tasks waiting.
		connecting = bound;
		// No store on this device: waiting calls run now and find no service.
		if (!bound)
			runPendingTasks();
	}

	/**
	 * Runs the task on the billing thread once the store answered the connect (or failed to).
	 */
	private void whenConnected(Runnable task) {
		synchronized (this) {
			if (service == null) {
				// connect takes the same monitor, so calling it here under the lock is allowed.
				if (!connecting)
					connect();
				// After a failed bind connecting is still false, and the task runs at once and
				// finds no service.
				if (connecting) {
					pendingTasks.add(task);
					return;
				}
			}
		}
		// Executed outside the lock.
		executor.execute(task);
	}

	private void runPendingTasks() {
		List<Runnable> tasks;
		synchronized (this) {
			// Copied and cleared under the lock, so a task added meanwhile is neither lost nor run
			// twice.
			tasks = new ArrayList<>(pendingTasks);
			pendingTasks.clear();
		}
		for (Runnable task : tasks)
			executor.execute(task);
	}

	private static int responseCode(Bundle bundle) {
		if (bundle == null)
			return -1;
		Object code = bundle.get("RESPONSE_CODE");
		// The store leaves the code out when it is OK.
		if (code == null)
			return RESPONSE_OK;
		if (code instanceof Integer)
			return (Integer) code;
		if (code instanceof Long)
			return (int) ((Long) code).longValue();
		return -1;
	}

	/**
	 * App sku -> store sku: the sku mapping's original name plus the configured suffix.
	 */
	protected String toStoreSku(String appSku) {
		// Without a sku mapping, the app sku itself is used as the original name.
		String original = getSkuMapping() != null ? getSkuMapping().toOriginalSku(appSku) : appSku;
		return applyConfigSuffix(original);
	}

	/**
	 * Store sku -> app sku (lower case), the reverse of toStoreSku.
	 */
	protected String toAppSku(String storeSku) {
		String original = stripSuffix(storeSku);
		return getSkuMapping() != null ? getSkuMapping().toLowerSku(original) : original.toLowerCase(Locale.ROOT);
	}

	/**
	 * Asks the store for the given products as one-time products and as subscriptions and hands
	 * the ones it offers to the listener (an empty list when the store offers none or is not
	 * there), on the main thread. Suffixes for store skus come from the config (setConfigJson);
	 * prices come in the store account's locale, so subscriptionSkuSuffix is not needed here.
	 */
	@Override
	public void queryItemData(final PayLibItemDataListener dl, List<String> productIds, String subscriptionSkuSuffix) {
		// The ids are copied when the call is made; a null list throws here, on the caller's
		// thread.
		final List<String> ids = new ArrayList<>(productIds);
		whenConnected(new Runnable() {
			@Override
			public void run() {
				final List<SkuItem> items = new ArrayList<>();
				IInAppBillingService s = service;
				if (s != null) {
					Map<String, String> requested = new LinkedHashMap<>();
					// store sku -> the product id as the app names it (its case kept)
					for (String id : ids)
						requested.put(toStoreSku(id.toLowerCase(Locale.ROOT)), id);
					querySkuDetails(s, ITEM_TYPE_INAPP, requested, items);
					// Both types are asked for the same skus; an item is added for every detail
					// the store returns.
					querySkuDetails(s, ITEM_TYPE_SUBS, requested, items);
				}
				// Listeners update views and may start a purchase: both belong on the main thread.
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						dl.onItemDataLoaded(items);
					}
				});
			}
		});
	}

	private void querySkuDetails(IInAppBillingService s, String type, Map<String, String> requested, List<SkuItem> items) {
		try {
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(requested.keySet()));
			Bundle answer = s.getSkuDetails(BILLING_API_VERSION, context.getPackageName(), type, query);
			if (responseCode(answer) != RESPONSE_OK)
				return;
			ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
			if (details == null)
				return;
			for (String json : details) {
				JSONObject o = new JSONObject(json);
				String storeSku = o.getString("productId");
				// A product that was not asked for gets its app sku from toAppSku.
				String original = requested.get(storeSku);
				String appSku = original != null ? original : toAppSku(storeSku);
				SkuItem item = new SkuItem(appSku, ITEM_TYPE_SUBS.equals(type) ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED, original == null);
				String price = o.optString("price", null);
				// The price in micros becomes currency units, for example 1990000 gives 1.99.
				item.setDetails(price, o.optString("title", appSku), o.optLong("price_amount_micros", 0) / 1000000.0);
				item.setLocalizedPrice(price);
				item.setCurrencyCode(o.optString("price_currency_code", null));
				// storeSkuFor reads this map on another thread, so it is written under the lock.
				synchronized (this) {
					storeSkus.put(appSku.toLowerCase(Locale.ROOT), storeSku);
				}
				items.add(item);
			}
		} catch (Throwable t) {
			Log.e(TAG, "sku details (" + type + ") failed", t);
		}
	}

	private synchronized String storeSkuFor(SkuItem sku) {
		String storeSku = storeSkus.get(sku.getSku().toLowerCase(Locale.ROOT));
		// Without an earlier item query for the sku, the store sku is derived with toStoreSku.
		return storeSku != null ? storeSku : toStoreSku(sku.getSku().toLowerCase(Locale.ROOT));
	}

	/**
	 * Starts the store's purchase flow. Returns the store sku while the flow runs (its result comes
	 * through onActivityResult), or null when the store refused to start it; the listener then
	 * hears of the failure at once.
	 * Without a developer payload of its own, the purchase carries "<store sku>&<userData>", which
	 * PurchaseTag reads back on restore.
	 */
	@Override
	public String purchase(Activity activ, PayLibPurchaseListener pl, SkuItem sku, Object userData) {
		String storeSku = storeSkuFor(sku);
		String type = sku.getType() == SkuItem.SkuItemType.SUBSCRIPTION ? ITEM_TYPE_SUBS : ITEM_TYPE_INAPP;
		String payload = sku.getDeveloperPayload();
		// The sku's own developer payload wins; with neither a payload nor userData, none is sent.
		if (payload == null && userData != null)
			payload = storeSku + "&" + userData;

		// Does not wait for a connect: without a service the purchase fails at once.
		IInAppBillingService s = service;
		if (s != null) {
			try {
				Bundle answer = s.getBuyIntent(BILLING_API_VERSION, context.getPackageName(), storeSku, type, payload);
				int code = responseCode(answer);
				PendingIntent buyIntent = (code == RESPONSE_OK) ? (PendingIntent) answer.getParcelable("BUY_INTENT") : null;
				if (buyIntent != null) {
					// Stored before the flow starts, so the result can find it.
					synchronized (this) {
						pendingPurchase = new PendingPurchase(pl, sku, userData, storeSku);
					}
					activ.startIntentSenderForResult(buyIntent.getIntentSender(), PURCHASE_REQUEST_CODE, new Intent(), 0, 0, 0);
					return storeSku;
				}
				Log.i(TAG, "purchase of " + storeSku + " not started, store answered " + code);
			} catch (Throwable t) {
				Log.e(TAG, "purchase of " + storeSku + " failed", t);
			}
		}
		if (pl != null)
			pl.onPurchaseResult(sku.getSku(), sku, false, userData);
		return null;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		PendingPurchase purchase;
		synchronized (this) {
			if (requestCode != PURCHASE_REQUEST_CODE || pendingPurchase == null)
				return false;
			purchase = pendingPurchase;
			// Cleared so the same result is never reported twice.
			pendingPurchase = null;
		}

		boolean success = false;
		// A cancel or store error still reaches the listener, with success false.
		if (resultCode == Activity.RESULT_OK && data != null && responseCode(data.getExtras()) == RESPONSE_OK) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			try {
				if (purchaseData != null && verifyPurchase(purchaseData, signature)) {
					JSONObject o = new JSONObject(purchaseData);
					// The store must have sold what was asked for.
					if (purchase.storeSku.equals(o.optString("productId"))) {
						final String token = o.optString("purchaseToken", null);
						purchase.sku.setPurchaseToken(token);
						success = true;
						// A consumable can be bought again only once the store consumed it.
						if (purchase.sku.getType() == SkuItem.SkuItemType.CONSUMABLE && token != null) {
							// The consume call runs on the billing thread, after the listener has
							// been told.
							executor.execute(new Runnable() {
								@Override
								public void run() {
									consume(token);
								}
							});
						}
					}
				} else {
					Log.w(TAG, "purchase signature of " + purchase.storeSku + " not verified");
				}
			} catch (Throwable t) {
				Log.e(TAG, "purchase result unreadable", t);
			}
		}
		if (purchase.listener != null)
			purchase.listener.onPurchaseResult(purchase.sku.getSku(), purchase.sku, success, purchase.userData);
		return true;
	}

	private void consume(String token) {
		IInAppBillingService s = service;
		if (s == null)
			return;
		try {
			int code = s.consumePurchase(BILLING_API_VERSION, context.getPackageName(), token);
			if (code != RESPONSE_OK)
				Log.w(TAG, "consume answered " + code);
		} catch (Throwable t) {
			Log.e(TAG, "consume failed", t);
		}
	}

	/**
	 * Hands every verified purchase the store reports to the listener, on the billing thread:
	 * one-time products through onPurchaseResult, subscriptions through processAutoAbo; then
	 * reapplyDownloads, deleting only when the store answered completely.
	 * @return false when there is no listener to report to
	 */
	@Override
	public boolean restorePurchases(final PayLibRestoreListener rl, Object userData) {
		if (rl == null)
			return false;
		whenConnected(new Runnable() {
			@Override
			public void run() {
				IInAppBillingService s = service;
				// Without the store nothing can be restored, and nothing is taken away either.
				if (s == null)
					return;
				boolean complete = restoreType(s, ITEM_TYPE_INAPP, rl);
				// The subscription query runs even when the one-time query failed; both must
				// succeed for complete.
				complete = restoreType(s, ITEM_TYPE_SUBS, rl) && complete;
				try {
					rl.reapplyDownloads(complete, BILLING_API_VERSION);
				} catch (Throwable t) {
					Log.e(TAG, "reapplyDownloads failed", t);
				}
			}
		});
		return true;
	}

	private boolean restoreType(IInAppBillingService s, String type, PayLibRestoreListener rl) {
		String continuationToken = null;
		try {
			do {
				Bundle answer = s.getPurchases(BILLING_API_VERSION, context.getPackageName(), type, continuationToken);
				// A failed page makes the type incomplete; purchases already handed on from
				// earlier pages stay handed on.
				if (responseCode(answer) != RESPONSE_OK)
					return false;
				ArrayList<String> dataList = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				if (dataList == null || signatureList == null)
					return false;
				for (int i = 0; i < dataList.size(); i++) {
					String purchaseData = dataList.get(i);
					// A missing signature fails the check, and the purchase is skipped.
					String signature = i < signatureList.size() ? signatureList.get(i) : null;
					if (!verifyPurchase(purchaseData, signature)) {
						Log.w(TAG, "restored purchase not verified, skipped");
						// A skipped purchase does not make the answer incomplete.
						continue;
					}
					JSONObject o = new JSONObject(purchaseData);
					String storeSku = o.getString("productId");
					String appSku = toAppSku(storeSku);
					String payload = o.optString("developerPayload", null);
					String orderId = o.optString("orderId", null);
					String token = o.optString("purchaseToken", null);
					if (ITEM_TYPE_SUBS.equals(type)) {
						// The store reports when a subscription was bought, not when it ends.
						Date from = new Date(o.getLong("purchaseTime"));
						rl.processAutoAbo(appSku, payload, o, orderId, from, null, token, storeSku);
					} else {
						rl.onPurchaseResult(appSku, payload, o, orderId, token, storeSku);
					}
				}
				// A null or empty token ends the paging.
				continuationToken = answer.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null && continuationToken.length() > 0);
			return true;
		} catch (Throwable t) {
			Log.e(TAG, "restore (" + type + ") failed", t);
			return false;
		}
	}

	/**
	 * Checks the store's signature of the purchase data with the licence key.
	 */
	protected boolean verifyPurchase(String signedData, String signature) {
		String key = licenseKey;
		// A missing or empty key or signature never verifies.
		if (key == null || key.length() == 0 || signedData == null || signature == null || signature.length() == 0)
			return false;
		try {
			// The key is decoded again on every check.
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decodeBase64(key)));
			Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
			sig.initVerify(publicKey);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(decodeBase64(signature));
		} catch (Throwable t) {
			Log.w(TAG, "signature check failed: " + t);
			return false;
		}
	}

	static byte[] decodeBase64(String text) throws Base64DecoderException {
		try {
			// A malformed string becomes a Base64DecoderException, which verifyPurchase turns into
			// false.
			return Base64.decode(text, Base64.DEFAULT);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}

	@Override
	public void release() {
		synchronized (this) {
			// Waiting tasks are dropped without running, and a later purchase result is no longer
			// handled.
			pendingTasks.clear();
			pendingPurchase = null;
			if (bound) {
				try {
					context.unbindService(connection);
				} catch (Throwable t) {
				}
			}
			bound = false;
			connecting = false;
			service = null;
		}
		// The executor accepts no tasks after this, so a released instance cannot be used again.
		executor.shutdown();
	}
}
