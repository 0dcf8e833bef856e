/*
 * Sends one confirmation that a direct push with a given track id was opened, as a queued P4PLife
 * request. prepare gathers the API base URL, app id and hashed device id and decides whether
 * sending can happen now; send then PUTs them and reports whether the request is finished.
 */
package com.obnomex.p4p.life;

import android.text.TextUtils;

import com.obnomex.analytics.TrackingManager;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.Settings;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DirectPushOpenTrack extends P4PLifeRequest {

    protected String serverUrl;
    protected String applicationId;
    protected String udid;
    protected String trackId;

    public DirectPushOpenTrack(String tId) {
        trackId = tId;
    }

    @Override
    public boolean prepare() {
        // With tracking off, prepare and send both return true, so the request is dispatched and
        // then dropped without any network call.
        if (TrackingManager.getInstance().isTrackingOff())
            return true;

        try {
            serverUrl = P4PLife.getInstance().getUserId();
            applicationId = App.getInstance().getAppState().getMainJson().getAppId();
            udid = Settings.getInstance().getHashedAndroidId();

            final AppState appState = App.getInstance().getAppState();
            // Every condition must hold; any exception while reading app state makes prepare
            // return false, and QueueFlush queues the request again.
            final boolean can = Settings.isNetworkAvailable()
                    && appState  != null
                    && !appState.isRestored()
                    && !TextUtils.isEmpty(serverUrl)
                    && !TextUtils.isEmpty(applicationId)
                    && !TextUtils.isEmpty(udid);
            return can;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean send() {
        if (TrackingManager.getInstance().isTrackingOff())
            return true;

        try{
            final HashMap<String, String> params = new HashMap<String, String>();
            params.put("applicationId", applicationId);
            params.put("udid", udid);
            params.put("trackId", trackId);
            HttpHelper.Response<String> resp = HttpHelper.fetchPutWithParams(serverUrl + "/msg/pushmsg/confirm", params);

            // The body is expected to be a JSON array whose first object has a status field.
            if (resp.isSuccess()) {
                final String json = resp.getBody();

                JSONArray a = new JSONArray(json);
                JSONObject res = a.getJSONObject(0);
                String status = res.getString("status");
                // Both OK and ERROR finish the request; any other status, an unsuccessful response
                // or a parse failure returns false, which spends one retry.
                if (status.equalsIgnoreCase("OK"))
                    return true;
                else if (status.equalsIgnoreCase("ERROR"))
                    return true; //error status - no retry
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || DirectPushOpenTrack.class != o.getClass()) return false;

        DirectPushOpenTrack that = (DirectPushOpenTrack) o;

        // Identity is the track id alone, so two requests for the same push compare equal whatever
        // their prepared fields hold.
        return trackId != null ? trackId.equals(that.trackId) : that.trackId == null;
    }

    @Override
    public int hashCode() {
        return trackId != null ? trackId.hashCode() : 0;
    }
}
