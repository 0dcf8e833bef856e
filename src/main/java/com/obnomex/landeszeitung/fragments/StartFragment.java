/*
 * Start screen that waits for app initialisation. On each resume it registers for evAppInitDone.
 * When that event arrives while the fragment is attached, it copies the rating popup settings from
 * the main JSON, when available, into P4PPopupRatingManager and asks the main activity to show the
 * home screen.
 */
package com.obnomex.landeszeitung.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.landeszeitung.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.uilib.P4PPopupRatingManager;

public class StartFragment extends LuneburgerFragment implements EvReceiver {

    public StartFragment() {}

    @Override
    public boolean onEvent(String evName, Object data) {

        if (!isAdded())
            return false;

        // Other events are ignored but are still reported as handled by returning true.
        if (evName.equals("evAppInitDone")) {

            MainJSON mainJSON = App.getInstance().getAppState().getMainJson();

            // Without main JSON the rating settings stay as they were, but navigation to the home
            // screen still happens.
            if(mainJSON!=null){
                P4PPopupRatingManager.getInstance().setDisabled(mainJSON.getParameter("P4PRatingDisable"));
                P4PPopupRatingManager.getInstance().setRemindThresholdTime(mainJSON.getParameter("P4PRatingRemind"));
                P4PPopupRatingManager.getInstance().setShowThresholdTime(mainJSON.getParameter("P4PRatingShow"));
                P4PPopupRatingManager.getInstance().setSkipThresholdTime(mainJSON.getParameter("P4PRatingSkip"));
            }

            getMainActivity().showHome();
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        EV.register("evAppInitDone", this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_start, container, false);

        ButterKnife.bind(this, fragmentView);

        return fragmentView;
    }
}
