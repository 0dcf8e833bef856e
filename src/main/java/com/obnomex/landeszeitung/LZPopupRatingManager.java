/*
 * Routes the rating popup's feedback request to the hosting activity; only a MainActivity sends
 * the mail, and for any other activity the request does nothing.
 */
package com.obnomex.landeszeitung;

import android.app.Activity;

import com.obnomex.landeszeitung.activities.MainActivity;
import com.obnomex.uilib.P4PPopupRatingManager;

public class LZPopupRatingManager extends P4PPopupRatingManager {

    public LZPopupRatingManager(Activity activity) {
        super(activity);
    }

    @Override
    protected void sendFeedbackMail() {
        Activity activity = getActivity();
        if(activity instanceof MainActivity)
            ( (MainActivity)activity ).sendFeedbackMail();
    }

}
