/*
 * Queues and sends push-open tracking requests in the background, and loads or saves the user's
 * channel switches. handleIntent turns a push intent's track id into a request. enqueue pushes it
 * onto a shared deque and schedules a QueueFlush, and another flush runs when app init completes.
 * QueueFlush takes the whole deque under the instance lock, hands prepared requests to
 * RequestRunner on the executor and re-queues the rest. SwitchesState performs one channel GET or
 * POST through the async HTTP client and reports to a weakly held listener.
 */
package com.obnomex.p4p.life;

import android.content.Intent;
import android.os.Bundle;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.ClientConfig;
import com.obnomex.p4p.P4PHttp;
import com.obnomex.util.gui.ProgressDialogProvider;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public class P4PLife implements EvReceiver {

    private static P4PLife instance;

    /**
     * Time the last flush was scheduled, not when it finished.
     */
    protected long lastFlushTime = 0;
    protected Deque<P4PLifeRequest> requestQueue;
    protected ScheduledExecutorService executor;

    protected HashSet<String> handledTrackIds;
    protected SwitchesState switchesState = null;

    /**
     * push adds at the head, so the next flush handles the newest request first. Flushes are
     * throttled: with a flush at t=0, a request at t=1500 ms only waits in the deque, while one at
     * t=2500 ms schedules a new flush. Waiting requests are picked up by the next flush, whatever
     * triggers it.
     */
    protected synchronized void enqueue(P4PLifeRequest request) {
        requestQueue.push(request);
        if (System.currentTimeMillis() - lastFlushTime > 2000) {
            lastFlushTime = System.currentTimeMillis();
            executor.execute(new QueueFlush());
        }
    }

    protected P4PLife() {
        handledTrackIds = new HashSet<String>();
        executor = App.getDelayedExecutor();
        requestQueue = new ArrayDeque<P4PLifeRequest>();
        EV.register("evAppInitDone", this);
    }

    /**
     * Lazily creates the single instance; the constructor registers it for the app-init event, so
     * the first call also arms that flush.
     */
    public static P4PLife getInstance() {
        if (instance == null) {
            instance = new P4PLife();
        }
        return instance;
    }

    /**
     * Returns the P4P life API base URL from the main app JSON, or null if reading that chain
     * throws; callers append paths to it.
     */
    public String getUserId() {
        try {
            String serverUrl = App.getInstance().getAppState().getMainJson().getP4plifeApiUrl();
            return serverUrl;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Replaces any earlier SwitchesState; if starting the GET throws, the listener is told at once
     * and sees an inapp state of -1.
     */
    public void fetchSwitches(SwitchesStateListener listener, ProgressDialogProvider pdp) {
        switchesState = new SwitchesState(listener, pdp);
        try {
            switchesState.fetchChannels();
        } catch (Throwable e) {
            switchesState.notifyListener();
            switchesState = null;
        }
    }

    @Override
    public boolean onEvent(String s, Object o) {
        if (s.equals("evAppInitDone")) {
            // Runs a flush without touching lastFlushTime, so requests queued before init are
            // processed once init is done.
            executor.execute(new QueueFlush());
            return true;
        }

        return false;
    }

    public boolean handleIntent(Intent intent) {
        if (intent == null)
            return false;
        try {
            final Bundle extras = intent.getExtras();
            if (extras == null) return false;

            // Reads the push payload from the extra named acction as a JSON object.
            final String acction = extras.getString("acction");
            if (acction == null) return false;

            final JSONObject obj = new JSONObject(acction);
            // A missing trackId or an already handled one still returns true; false comes only
            // from a missing intent, extras or payload, or a parse error. handledTrackIds lives in
            // memory, so each track id is queued at most once per instance.
            String trackId = obj.optString("trackId", null);
            if (trackId == null)
                return true;

            if (handledTrackIds.contains(trackId))
                return true;
            handledTrackIds.add(trackId);

            DirectPushOpenTrack r = new DirectPushOpenTrack(trackId);
            enqueue(r);
        } catch (Throwable e) {
            return false;
        }

        return true;
    }


    /**
     * Sends one prepared request. retriesLeft starts at 1, so by default a single failed send
     * drops the request; a higher value re-queues it until the count reaches zero.
     */
    protected class RequestRunner implements Runnable {

        P4PLifeRequest request;

        @Override
        public void run() {
            try {
                boolean done = request.send();

                if (!done) {
                    request.retriesLeft--;
                    if (request.retriesLeft > 0)
                        enqueue(request);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }


        RequestRunner(P4PLifeRequest r) {
            request = r;
        }
    }

    protected class QueueFlush implements Runnable {

        @Override
        public void run() {
            try {
                Deque<P4PLifeRequest> tmp = null;

                // Swapping in a fresh deque under the lock lets enqueue keep working while this
                // flush drains the old one.
                synchronized (P4PLife.this) {
                    tmp = requestQueue;
                    requestQueue = new ArrayDeque<P4PLifeRequest>();
                }

                if (tmp != null && !tmp.isEmpty()) {
                    P4PLifeRequest request = tmp.pollFirst();
                    while (request != null) {
                        // A request whose prepare fails goes back through enqueue without spending
                        // a retry, so it waits for a later flush.
                        if (request.prepare()) {
                            executor.execute(new P4PLife.RequestRunner(request));
                        } else
                            enqueue(request);

                        request = tmp.isEmpty() ? null : tmp.pollFirst();
                    }
                }

            } catch (Throwable e) {
                e.printStackTrace();
            }

        }

    }

    public static interface SwitchesStateListener {

        public void onSwitchesLoaded(SwitchesState s);
    }

    /**
     * Holds the listener and progress provider weakly, so this state does not keep them reachable.
     * It registers for async HTTP completion and matches each event against loadRequest or
     * saveRequest by identity.
     */
    public static class SwitchesState implements EvReceiver {

        protected JSONObject response;
        protected WeakReference<SwitchesStateListener> listenerRef;
        protected WeakReference<ProgressDialogProvider> providerRef;
        protected volatile P4PHttp.Request loadRequest;
        protected volatile P4PHttp.Request saveRequest;
        protected JSONObject channels = new JSONObject();

        protected SwitchesState(SwitchesStateListener l, ProgressDialogProvider pdp) {
            listenerRef = new WeakReference<>(l);
            providerRef = new WeakReference<ProgressDialogProvider>(pdp);

            EV.register("P4PHttp_asyncReqDone", this);
        }

        /**
         * Returns -1 before any response has been parsed or when the response has no inapp value.
         */
        public int getInappState() {
            if (response == null)
                return -1;
            return response.optInt("inapp", -1);
        }

        public void fetchChannels() {
            final String udid = App.getInstance().getInstanceParams().getUdid();
            String c = P4PLife.getInstance().getUserId();
            // GET of the channels path under the API base URL for this install's udid; the result
            // arrives later through onEvent.
            String url = c + "/channels?udid=" + udid;

            P4PHttp.RequestBuilder b = App.getInstance().getHttp().getWithParams(url);
            b.asString();
            loadRequest = b.build();
            loadRequest.enqueue();
        }

        protected void notifyListener() {
            SwitchesStateListener l = listenerRef.get();
            if (l != null)
                l.onSwitchesLoaded(this);
        }

        /**
         * Sends the accumulated channels JSON, with udid and application id, as request headers,
         * and points later notifications at the new listener and provider.
         */
        public void pushChannels(SwitchesStateListener listener, ProgressDialogProvider pdp) {
            final String udid = App.getInstance().getInstanceParams().getUdid();
            final String applicationId = ClientConfig.instance.getUserAgent();
            final String channelsJson = channels.toString();
            final String c = P4PLife.getInstance().getUserId() + "/channels";

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("udid", udid);
            params.put("application_id", applicationId);
            params.put("channels", channelsJson);

            listenerRef = new WeakReference<SwitchesStateListener>(listener);
            providerRef = new WeakReference<ProgressDialogProvider>(pdp);

            final P4PHttp.RequestBuilder requestBuilder = App.getInstance().getHttp().postWithParams(c);
            requestBuilder.withHeaders(params);
            requestBuilder.asString();
            final P4PHttp.Request built = requestBuilder.build();

            saveRequest = built;
            saveRequest.enqueue();
        }

        /**
         * Stores 1 or 0 under inapp in the channels object and returns this, so calls can be
         * chained before pushChannels.
         */
        public SwitchesState setInappEnabled(boolean enabled) {
            try {
                channels.put("inapp", enabled ? 1 : 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        @Override
        public boolean onEvent(String event, Object param) {
            SwitchesStateListener l = listenerRef.get();
            // Events are handled only while both listener and provider are still reachable;
            // otherwise nothing happens and false is returned.
            final boolean consumed = l != null && providerRef.get() != null;

            final ProgressDialogProvider actualProvider = providerRef.get();
            if (!consumed || param != loadRequest) {
                // A save completion parses its body as the new response and calls the listener; an
                // invalid or unparsable body still notifies the listener, with the previous
                // response. Events matching neither request change nothing and return consumed.
                if (consumed && param == saveRequest) {
                    loadRequest = null;
                    if (actualProvider != null)
                        actualProvider.hideProgressDialog();

                    final P4PHttp.Response resp = saveRequest.getResponse();
                    if (resp.isValid()) {
                        try {
                            response = new JSONObject(resp.getBody());
                            l.onSwitchesLoaded(this);
                            return consumed;
                        } catch (Throwable e) {
                        }
                    }
                    notifyListener();
                }
                return consumed;
            }

            // Load completion clears the other request's handle and hides the progress dialog.
            // Like a save, it reports either the parsed body or the unchanged previous response.
            saveRequest = null;
            if (actualProvider != null)
                actualProvider.hideProgressDialog();

            final P4PHttp.Response resp = loadRequest.getResponse();
            if (!resp.isValid())
                notifyListener();
            else {
                try {
                    JSONObject j = new JSONObject(resp.getBody());
                    response = j;
                    l.onSwitchesLoaded(this);
                } catch (Throwable e) {
                    notifyListener();
                }
            }

            return consumed;
        }
    }
}
