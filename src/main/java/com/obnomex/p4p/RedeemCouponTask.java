/*
 * Redeems one coupon code. onPreExecute shows the optional progress dialog, doInBackground sends
 * params[0] to Platform.redeemCoupon and hands a non-empty result list to the app, and
 * onPostExecute hides the dialog and passes the result to the optional listener.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ProgressDialogProvider;

import java.util.Vector;

public class RedeemCouponTask extends P4PAsyncTask
{
    private ProgressDialogProvider progressDialog;
    private CouponRedeemResultListener listener;

    @Override
    protected Object doInBackground(Object[] params)
    {
        String couponCode = (String) params[0];
        Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result = Platform.redeemCoupon(couponCode);
        // An empty list is not handed to the app, but the listener still receives the result.
        // Success is checked before data is read.
        if (result.success && result.data.size() > 0)
            App.getInstance().redeemCoupons(result.data);

        return result;
    }

    @Override
    protected void onPostExecute(Object result)
    {
        Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> couponResult = (Platform.PlatformResult<Vector<Platform.CouponRedeemResult>>)result;

        if (progressDialog != null)
            progressDialog.hideProgressDialog();

        if (listener != null)
            listener.onRedeemResult(couponResult);

    }

    public RedeemCouponTask(ProgressDialogProvider progressDialog, CouponRedeemResultListener listener)
    {
        this.progressDialog = progressDialog;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute()
    {
        if (progressDialog != null)
            progressDialog.showProgressDialog();
    }

    public interface CouponRedeemResultListener
    {
        void onRedeemResult(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result);
    }
}
