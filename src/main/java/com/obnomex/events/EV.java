package com.obnomex.events;

import android.content.Intent;
import android.util.Log;

import com.obnomex.p4p.App;

/**
 * Generic event bus.
 * Receivers are held by weak references.
 * Register to an event with EV.register(..) and post data with EV.post(..)
 * New events can be added by simply adding a new event key.
 */
@SuppressWarnings("ALL")
public class EV {

    /**
     * Send an event as a system broadcast; it is dispatched when the event queue receives it.
     * @param eventKey e.g. evTrackDocument, evLogin, etc.
     * @param eventData optional string data, may be null
     */
    public static void postBroadcast(String eventKey, String eventData) {
        try {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(EvQueue.EVENT_RECEIVER_ACTION);
            broadcastIntent.putExtra(EvQueue.EVENT_NAME_KEY, eventKey);
            if (eventData != null) {
                broadcastIntent.putExtra(EvQueue.EVENT_DATA_KEY, eventData);
            }

            // make sure the queue exists and is registered for the broadcast
            EvQueue.getInstance();
            if (App.getInstance() != null) {
                broadcastIntent.setPackage(App.getInstance().getPackageName());
                App.getInstance().sendBroadcast(broadcastIntent);
            }
        } catch (Throwable t) {
            Log.e("EV", "EV.post(..) error!", t);
        }
    }

    /**
     * Post an event to the event queue with immediate dispatch.
     *
     * @param eventKey      e.g. evTrackDocument, evLogin, etc.
     * @param eventData     data passed to the receivers
     */
    public static void post(String eventKey, Object eventData) {
        try {
            EvQueue.getInstance().dispatch(eventKey, eventData, 0);
        } catch (Throwable t) {
            Log.e("EV", "EV.post(..) error!", t);
        }
    }

    /**
     * Post an event to the event queue with a delayed dispatch.
     *
     * @param eventKey      e.g. evTrackDocument, evLogin, etc.
     * @param eventData     data passed to the receivers
     */
    public static void postDelayed(String eventKey, Object eventData, long delayMilliseconds) {
        try {
            EvQueue.getInstance().dispatch(eventKey, eventData, delayMilliseconds);
        } catch (Throwable t) {
            Log.e("EV", "EV.post(..) error!", t);
        }
    }

    /**
     * Register for events.
     * @param eventKey e.g. evTrackDocument, evLogin, etc.
     * @param eventReceiver the weakly referenced object that will receive events
     */
    public static void register(String eventKey, EvReceiver eventReceiver) {
        try {
            EvQueue.getInstance().addReceiver(eventKey, eventReceiver);
        } catch (Exception e) {
            Log.e("EV", "EV.register(..) Exception!", e);
        }
    }

}
