/*
 * STAND-IN for the Google Play Store's in-app billing service (the bound service
 * "com.android.vending.billing.InAppBillingService.BIND", AIDL interface IInAppBillingService,
 * billing API version 3). The Play Store cannot run on this machine, so this interface is answered by
 * PlayStoreStandIn: a plain store that knows no purchases and ends every purchase attempt unpaid
 * (user cancelled). Only a test's own call may add an owned purchase (PlayStoreStandIn.addOwnedPurchaseForTest).
 * Method names, argument order, bundle keys and response codes follow the store's API 3 contract.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    /**
     * skusBundle holds "ITEM_ID_LIST" (ArrayList of SKUs); the answer holds "RESPONSE_CODE" and
     * "DETAILS_LIST" (ArrayList of JSON strings: productId, type, price, price_amount_micros,
     * price_currency_code, title, description).
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * Answer: "RESPONSE_CODE" and, when 0, "BUY_INTENT" (a PendingIntent whose result carries
     * "RESPONSE_CODE", "INAPP_PURCHASE_DATA" and "INAPP_DATA_SIGNATURE").
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * Answer: "RESPONSE_CODE", "INAPP_PURCHASE_ITEM_LIST", "INAPP_PURCHASE_DATA_LIST",
     * "INAPP_DATA_SIGNATURE_LIST" and "INAPP_CONTINUATION_TOKEN".
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        /**
         * On a device this wraps the binder of the bound Play Store service. Here the store is the
         * stand-in, whatever binder the binding produced.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            // This returns the one PlayStoreStandIn even for a null binder, unlike the
            // AIDL-generated Stub, which gives null then.
            return PlayStoreStandIn.getInstance();
        }
    }
}
