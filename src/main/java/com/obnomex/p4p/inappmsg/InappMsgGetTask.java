/*
 * Fetches the current in-app messages for an application and device and merges them into local
 * storage. It posts the application id and udid and reads the first object of the JSON array
 * reply. On `ok` it builds one message per entry and refreshes or adds each one in storage, then
 * saves. It then downloads the page of each HTML message on the same thread. The result reaches
 * the listener either from `onPostExecute` or directly from `fetchSynchronously`.
 */
package com.obnomex.p4p.inappmsg;

import android.os.AsyncTask;

import com.obnomex.p4p.P4PConsts;
import com.obnomex.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class InappMsgGetTask extends AsyncTask<String, Integer, InappMsgGetTask.InappMsgGetResult> {
    private InappMsgStorage storage;
    private InappMsgListener listener;
    private String endpoint;

    @Override
    protected InappMsgGetResult doInBackground(String... appData) {
        InappMsgGetResult result = new InappMsgGetResult();
        try {
            Map<String, String> postParams = new HashMap<String, String>();
            postParams.put("applicationId", appData[0]);
            postParams.put("udid", appData[1]);
            OkHttpClient client = HttpHelper.createClient(P4PConsts.instance.connectTimeout, P4PConsts.instance.readTimeout);
            HttpHelper.Response<String> response = HttpHelper.fetchWithClient(client, endpoint, postParams);

            // On a failed request the result keeps a null message list, which the listener
            // receives as is.
            if (!response.isSuccess()) {
                result.setSuccess(false);
                return result;
            }

            JSONArray jArray = new JSONArray(response.getBody());
            JSONObject obj = jArray.getJSONObject(0);

            if (obj.getString("status").equalsIgnoreCase("ok")) {
                JSONArray msgArray = obj.getJSONArray("messages");
                List<InappMessage> messages = new ArrayList<>();

                // A missing `id`, `msg`, `format` or `type` throws before storage is touched, so a
                // malformed reply changes nothing locally.
                for (int i = 0; i < msgArray.length(); i++) {
                    JSONObject message = msgArray.getJSONObject(i);
                    int id = message.getInt("id");
                    String msg = message.getString("msg");
                    String format = message.getString("format");
                    String type = message.getString("type");
                    JSONObject messageO = message;

                    messages.add(new InappMessage(id, msg, format, type, messageO));
                }

                result.setMessages(messages);
                result.setSuccess(true);

                // Messages already known are refreshed rather than duplicated.
                for (InappMessage message : messages) {
                    if (storage.containsMessage(message)) {
                        storage.refreshMessage(message);
                        continue;
                    }

                    storage.addMessage(message);
                }

                storage.save();

                // HTML messages carry a URL whose content is stored locally
                for (InappMessage message : result.getMessages()) {
                    if (message.getType().equals("HTML")) {
                        // `run()` executes the download on the current thread, so every page is
                        // fetched before the result is returned.
                        new InappMsgContentDownloadTask(message).run();          
                    }
                }

            } else {
                String error = obj.getString("error");
                result.setSuccess(false);
            }
        } catch (JSONException e) {
            result.setSuccess(false);
        } catch (Exception e) {
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Runs the whole fetch on the caller's thread and notifies the listener directly, with no
     * `AsyncTask` execution involved.
     */
    void fetchSynchronously(String applicationId, String udid) {
        InappMsgGetResult result = doInBackground(applicationId, udid);

        if (listener != null) {
            listener.onMessagesLoaded(result.getMessages(), result.getSuccess());
        }
    }

    @Override
    protected void onPostExecute(InappMsgGetResult result) {
        if (listener != null) {
            listener.onMessagesLoaded(result.getMessages(), result.getSuccess());
        }
    }

    InappMsgGetTask(InappMsgStorage storage, InappMsgListener listener, String endpoint) {
        this.storage = storage;
        this.listener = listener;
        this.endpoint = endpoint;
    }


    class InappMsgGetResult {
        private boolean success;
        private List<InappMessage> messages;

        List<InappMessage> getMessages() {
            return messages;
        }

        boolean getSuccess() {
            return success;
        }

        void setMessages(List<InappMessage> messages) {
            this.messages = messages;
        }

        void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
