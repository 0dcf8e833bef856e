package com.obnomex.deeplinks;

import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Platform;
import com.obnomex.p4p.RedeemCouponTask;

import java.util.Vector;

public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler implements RedeemCouponTask.CouponRedeemResultListener {
    public RedeemCouponDeeplinkHandler() {
        super("obnomex://engine/redeem/");
    }

    @Override
    public boolean handle(String path) {
        try {
            String couponCode = path.substring(prefix.length());
            RedeemCouponTask task = new RedeemCouponTask(App.getInstance().getActivity(), this);
            task.executeOnAppExecutor(new String[]{couponCode});
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    @Override
    public void onRedeemResult(Platform.PlatformResult<Vector<Platform.CouponRedeemResult>> result) {
        try {
            if (result.success && result.data.size() > 0) {
                App.getInstance().getActivity().showDialog(R.string.couponDeeplinkRedeemSuccessMsgTitle,
                        R.string.couponDeeplinkRedeemSuccessMsgText,0,null);
            }
        } catch(Throwable t) { }
    }
}
