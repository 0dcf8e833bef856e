/*
 * Buys the single-purchase product of one PDF document in doInBackground and, when the order
 * succeeds, tracks it, records it in the abo model and can start the download. The constructor
 * supplies the document, caller data, open flag and listener. doInBackground returns the raw
 * platform result, and onPostExecute uses it to tell the app that document access changed.
 * Failures, including any throwable, set purchaseFailed instead of propagating.
 */
package com.obnomex.p4p;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.tracking.P4PTracking;

public class PurchaseFreeIssueTask extends P4PAsyncTask
{
    /**
     * Set when the platform call reports failure or anything throws. An answer whose order data is
     * missing or unsuccessful leaves it false.
     */
    boolean purchaseFailed = false;
    PdfDocument document;
    Object callerData;
    boolean openAfterPurchase;
    FreeIssuePurchaseListener listener;

    @Override
    protected Object doInBackground(Object[] params)
    {
        Platform.PlatformResult<Platform.PaymentsBuyResult> result = null;
        try
        {
            AboProduct singleProduct = document.findSinglePurchaseProduct();
            // Without a matching single product nothing is bought and null is returned, which
            // onPostExecute treats as failure.
            if (singleProduct != null && singleProduct.isSingleProduct())
            {
                String buyUrl = App.getInstance().getAppState().getMainJson().getPaymentsBuyV2();
                result = Platform.buyProduct(singleProduct.getProductId(), 1, document.getGroupId(),
                    document.getDocumentId(), document.getReleaseDate(), "",  buyUrl, null, null, null, null);
                if (!result.success)
                    purchaseFailed = true;
                else if (result.data != null && result.data.success)
                {
                    P4PTracking.PurchaseJson json = new P4PTracking.PurchaseJson(result.data.orderId);
                    App.getInstance().getTracking().trackPurchase(
                        singleProduct.getProductId(), null, result.data.pdfPlaceId, result.data.pdfDocumentId, result.data.startDate,
                        result.data.endDate, json);
                    // The purchase is added before save so the stored model includes it. The
                    // download, if asked for, starts only after that.
                    App.getInstance().getAboModel().addDocPurchase(document, singleProduct, "", null, null);
                    App.getInstance().getAboModel().save();
                    if (openAfterPurchase)
                        App.getInstance().downloadDocument(document);
                }
            }
        }
        catch (Throwable ex)
        {
            // If the throw comes after buyProduct returned, result still holds its answer and is
            // returned, so onPostExecute may still see success.
            purchaseFailed = true;
        }
        return result;

    }

    @Override
    protected void onPostExecute(Object o)
    {
        Platform.PlatformResult<Platform.PaymentsBuyResult> result = (Platform.PlatformResult<Platform.PaymentsBuyResult>)o;

        if (result != null && result.data != null && result.data.success)
        {
            if (listener != null)
            {
                MainActivity activity = (MainActivity)listener;
            }

            App.getInstance().notifyDocAccessUpdated();

        }
        else if (listener != null)
        {
            MainActivity activity = (MainActivity)listener;
        }
    }

    public PurchaseFreeIssueTask(PdfDocument document, Object callerData, boolean openAfterPurchase, FreeIssuePurchaseListener listener)
    {
        this.document = document;
        this.callerData = callerData;
        this.openAfterPurchase = openAfterPurchase;
        this.listener = listener;
    }
}
