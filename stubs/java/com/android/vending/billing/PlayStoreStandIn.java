/*
 * STAND-IN for the Google Play Store's billing back end (what answers IInAppBillingService on a
 * device). It is a plain store that answers "unpaid":
 *  - it offers no products unless a test offers one (offerProductForTest),
 *  - it owns no purchases unless a test adds one (addOwnedPurchaseForTest),
 *  - every purchase attempt (getBuyIntent) ends cancelled, so nothing is ever bought through it.
 * No code of the app calls the *ForTest methods; only tests do.
 */
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public final class PlayStoreStandIn implements IInAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_DEVELOPER_ERROR = 5;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final PlayStoreStandIn instance = new PlayStoreStandIn();

    public static PlayStoreStandIn getInstance() {
        return instance;
    }

    /** sku -> details JSON, per type ("inapp", "subs") */
    private final Map<String, Map<String, String>> offers = new LinkedHashMap<>();

    /** purchase token -> {sku, type, purchase data JSON, signature} */
    private final Map<String, String[]> owned = new LinkedHashMap<>();

    private PlayStoreStandIn() {
    }

    private static boolean isKnownType(String type) {
        return "inapp".equals(type) || "subs".equals(type);
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle result = new Bundle();
        ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (apiVersion < 3 || !isKnownType(type) || skus == null) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> details = new ArrayList<>();
        Map<String, String> typeOffers = offers.get(type);
        if (typeOffers != null) {
            for (String sku : skus) {
                String json = typeOffers.get(sku);
                if (json != null)
                    details.add(json);
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    /**
     * Every purchase attempt ends unpaid: the store answers "user cancelled" and hands out no buy
     * intent.
     */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        // For an offered product the Play Store answers 0 with a BUY_INTENT; here even an offered
        // product ends cancelled, and apiVersion is never checked.
        result.putInt("RESPONSE_CODE", isKnownType(type) ? RESULT_USER_CANCELED : RESULT_DEVELOPER_ERROR);
        return result;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle result = new Bundle();
        if (apiVersion < 3 || !isKnownType(type)) {
            result.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return result;
        }
        ArrayList<String> skus = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        for (String[] purchase : owned.values()) {
            if (purchase[1].equals(type)) {
                skus.add(purchase[0]);
                data.add(purchase[2]);
                signatures.add(purchase[3]);
            }
        }
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        result.putString("INAPP_CONTINUATION_TOKEN", null);
        return result;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    // ---- only for tests ----

    /** A test lists a product in the store (nothing is bought by this). */
    public synchronized void offerProductForTest(String sku, String type, String title, long priceMicros, String currency) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", type);
        json.put("title", title);
        json.put("description", title);
        json.put("price_amount_micros", priceMicros);
        json.put("price_currency_code", currency);
        json.put("price", String.format(java.util.Locale.GERMANY, "%.2f %s", priceMicros / 1000000.0, currency));
        Map<String, String> typeOffers = offers.get(type);
        if (typeOffers == null) {
            typeOffers = new LinkedHashMap<>();
            offers.put(type, typeOffers);
        }
        typeOffers.put(sku, json.toString());
    }

    /** A test's own call sets an owned purchase, with the signature the test chose. */
    public synchronized void addOwnedPurchaseForTest(String type, String purchaseDataJson, String signature) throws JSONException {
        JSONObject json = new JSONObject(purchaseDataJson);
        owned.put(json.getString("purchaseToken"), new String[] { json.getString("productId"), type, purchaseDataJson, signature });
    }

    /** Empties the store again. */
    public synchronized void resetForTest() {
        offers.clear();
        owned.clear();
    }
}
