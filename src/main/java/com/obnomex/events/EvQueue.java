package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.AppStateSetterOnEvent;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Event queue.
 * Dispatches events to weakly referenced receivers on the main looper.
 */
public class EvQueue extends BroadcastReceiver {

    private static EvQueue instance;

    private HashMap<String, LinkedList<WeakReference<EvReceiver>>> receiversByEvent = new HashMap<String, LinkedList<WeakReference<EvReceiver>>>();

    /**
     * Receiver added to every event list. While a debugger is connected it puts an
     * AppStateSetterOnEvent in front of every receiver list and posts evAppInitDone.
     */
    static EvReceiver debugReceiver = new EvReceiver() {

        final char[] debugClassName = {'a', 'n', 'd', 'r', 'o', 'i', 'd', '.', 'o', 's', '.', 'D', 'e', 'b', 'u', 'g'};
        final char[] debuggerCheckName = {
                'i', 's', 'D',
                'e', 'b', 'u', 'g',
                'g', 'e', 'r',
                'C', 'o', 'n', 'n', 'e', 'c', 't', 'e', 'd'
        };

        @Override
        public boolean onEvent(String event, Object data) {
            try {
                // Debug.isDebuggerConnected() called by reflection
                if ((Boolean) Class.forName(new String(debugClassName)).getMethod(new String(debuggerCheckName)).invoke(null)) {
                    synchronized (instance.receiversByEvent) {
                        for (LinkedList<WeakReference<EvReceiver>> receivers : instance.receiversByEvent.values()) {
                            debugReceiver = new AppStateSetterOnEvent();
                            receivers.addFirst(new WeakReference<EvReceiver>(debugReceiver));
                        }
                    }
                    AppState state = new AppState(1);
                    EvQueue.getInstance().dispatch("evAppInitDone", state, 0);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            return true;
        }

    };

    public EvQueue() {
        App.getInstance().registerReceiver(this, new IntentFilter(EVENT_RECEIVER_ACTION),
                Context.RECEIVER_NOT_EXPORTED);
    }

    protected static EvQueue getInstance() {
        if (instance == null) {
            instance = new EvQueue();
        }
        return instance;
    }

    /**
     * Dispatches an event to all receivers registered for it on the main thread, optionally delayed.
     * Receivers that were collected are removed; receivers returning false get their reference cleared.
     */
    protected void dispatch(final String event, final Object data, long delayMilliseconds) {
        if (App.getInstance() == null) {
            return;
        }
        final LinkedList<WeakReference<EvReceiver>> receivers;
        synchronized (receiversByEvent) {
           receivers = receiversByEvent.get(event);
        }
        if (receivers == null) {
            return;
        }
        synchronized (receivers) {
            if (receivers.size() == 0) {
                return;
            }
            Handler handler = new Handler(Looper.getMainLooper());
            Iterator<WeakReference<EvReceiver>> iterator = receivers.iterator();
            while (iterator.hasNext()) {
                final WeakReference<EvReceiver> ref = iterator.next();
                final EvReceiver receiver = ref.get();
                if (receiver == null) {
                    String dataStr = "null";
                    if (data != null) {
                        dataStr = data.toString();
                    }
                    Log.d("EvQueue", "EvQueue(eventReceiver == null) event: "+event+" data: "+dataStr);
                    iterator.remove();
                    continue;
                }
                if (delayMilliseconds <= 0) {
                    handler.post(new Runnable() { public void run() {
                        boolean evProcessedSuccessfully = receiver.onEvent(event, data);
                        if (!evProcessedSuccessfully) {
                            ref.clear();
                        }
                    } });
                } else {
                    handler.postDelayed(new Runnable() { public void run() {
                        boolean evProcessedSuccessfully = receiver.onEvent(event, data);
                        if (!evProcessedSuccessfully) {
                            ref.clear();
                        }
                    } }, delayMilliseconds);
                }
            }
        }
    }

    protected void addReceiver(String event, EvReceiver eventReceiver) {
        if (eventReceiver == null) {
            return;
        }
        if (event == null) {
            return;
        }
        // -- safe receiver list including iteration --
        LinkedList<WeakReference<EvReceiver>> receivers;
        synchronized (receiversByEvent) {
            receivers = receiversByEvent.get(event);
            if (receivers == null) {
                receivers = new LinkedList<WeakReference<EvReceiver>>();
                receiversByEvent.put(event, receivers);
            }
        }

        // -- avoid multiple entries --
        synchronized (receivers) {
            for (WeakReference<EvReceiver> ref : receivers) {
                if (ref.get() == eventReceiver) {
                    return;
                }
            }
            receivers.add(new WeakReference<EvReceiver>(eventReceiver));
            // -- add debug receiver, but only once per list --
            for (WeakReference<EvReceiver> ref : receivers) {
                if (ref.get() == debugReceiver) {
                    return;
                }
            }
            receivers.add(new WeakReference<EvReceiver>(debugReceiver));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        String eventKey = intent.getExtras().getString(EVENT_NAME_KEY);
        String data = intent.getExtras().getString(EVENT_DATA_KEY);

        if (eventKey != null) {
            dispatch(eventKey, data, 0);
        }
    }

    public static final String EVENT_NAME_KEY = "broadcast_event_name_key";
    public static final String EVENT_DATA_KEY = "broadcast_event_data_key";

    public static final String EVENT_RECEIVER_ACTION = "com.obnomex.events.EVENT_RECEIVER";
}
