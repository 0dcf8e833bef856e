/*
 * Reports one in-app message as handled to the confirm endpoint and records that in local storage.
 * It posts the application id, the udid, the message id, an optional resend flag and the app's
 * instance parameters. It marks the message confirmed and sets its sync flag from whether the
 * server answered, then stores and saves it. On the UI thread it passes the outcome to the
 * listener.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.util.HttpHelper;

import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;

class InappMsgConfirmTask extends AsyncTask {
    private InappMsgStorage    storage;
    private InappMsgListener   listener;
    private InappMessage       message;
    private String             endpoint;
    private boolean            resend = false;

    @Override
    protected Object doInBackground(Object[] params) {
        // The caller must pass exactly the application id and then the udid.
        String[] stringParams = {(String) params[0], (String) params[1]};
        InappMsgConfirmResult result = new InappMsgConfirmResult();


        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("applicationId", stringParams[0]);
            postParams.put("udid", stringParams[1]);
            postParams.put("msgId", message.getId() + "");

            if (resend == true) {
                postParams.put("resend", "1");
            }

            App.getInstance().getInstanceParams().putParams(postParams);
            OkHttpClient client = HttpHelper.createClient(P4PConsts.instance.connectTimeout, P4PConsts.instance.readTimeout);
            HttpHelper.Response<String> response = HttpHelper.fetchWithClient(client, endpoint, postParams);
            
            // When the request fails, the message is still marked confirmed but unsynced, so
            // storage records it as not yet acknowledged by the server.
            if (!response.isSuccess()) {
                result.setSuccess(false);
                message.setConfirmed(true);
                message.setSync(false);

            } else {
                // The reply is a JSON array whose first object holds a `status`; `ok` in any
                // letter case counts as success.
                JSONArray jArray = new JSONArray(response.getBody());
                JSONObject obj = jArray.getJSONObject(0);
                message.setConfirmed(true);
                message.setSync(true);

                if (obj.getString("status").equalsIgnoreCase("ok")) {
                    result.setSuccess(true);
                } else {
                    String error = obj.getString("error");
                    result.setSuccess(false);
                }
            }

            // The message is added only if storage lacks it, and storage is saved in both the
            // success and failure paths.
            if (!storage.containsMessage(message)) {
                storage.addMessage(message);
            }

            storage.save();

        } catch (Exception e) {
            // A parse or storage error ends with false; flags already set on the message stay set,
            // but the save may not have happened.
            result.setSuccess(false);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Object result) {
        InappMsgConfirmResult r = (InappMsgConfirmResult) result;

        if (listener != null) {
            listener.onMessageConfirmed(message, r.getSuccess());
        }
    }


    InappMsgConfirmTask(InappMsgStorage storage, InappMsgListener listener, InappMessage message, String endpoint, boolean resend) {
        this.storage = storage;
        this.listener = listener;
        this.endpoint = endpoint;
        this.message = message;
        this.resend = resend;
    }


    class InappMsgConfirmResult {
        private boolean success;

        boolean getSuccess() {
            return success;
        }

        void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
