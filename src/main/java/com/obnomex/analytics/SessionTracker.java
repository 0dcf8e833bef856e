/*
 * Tracks user sessions by counting activities that have started but not yet stopped. Activity
 * start and stop are dispatched through processComm, and onMessage adjusts the count under this
 * object's lock, starting a session on the first start when none is active. When the count returns
 * to 0, an end task runs on the tracker's scheduler 10 s later. That task ends the session only if
 * no activity has started meanwhile, then logs session_end, reloads the config and forces a send.
 */
package com.obnomex.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

class SessionTracker implements Application.ActivityLifecycleCallbacks, MultiProcessComm.Callback {

    protected P4PLifeTracker tracker;
    protected int activeComponents = 0;
    protected boolean sessionActive = false;
    protected int pendingEndTasks = 0;


    /**
     * For example, stops at t=0 and t=5 with a start between them queue two tasks. The one at t=10
     * only decrements pendingEndTasks to 1, and the one at t=15 reaches 0 and ends the session if
     * the count is still 0.
     */
    protected Runnable endSessionTask = new Runnable() {
        @Override
        public synchronized void run() {
            synchronized (SessionTracker.this) {
                if (--pendingEndTasks == 0 && activeComponents == 0) {
                    sessionActive = false;
                    tracker.trackEvent("session_end", (Object[])null);
                    tracker.config.loadFromServer();
                    tracker.scheduleSend(true);
                }
            }
        }
    };

    SessionTracker(P4PLifeTracker tracker) {
        this.tracker = tracker;
        tracker.initializer.application.registerActivityLifecycleCallbacks(this);
        this.tracker.processComm.callbacks.add(this);
    }


    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        tracker.processComm.dispatch("componentStart", activity.getClass().getName());
    }


    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        tracker.processComm.dispatch("componentStop", activity.getClass().getName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * This is also called directly from onTrackingResumed, which sets sessionActive whatever the
     * activity count is.
     */
    protected synchronized void startSession() {
        sessionActive = true;
        tracker.trackEvent("session_start", (Object[])null);
        tracker.config.loadFromServer();
    }

    @Override
    public boolean onMessage(String cmd, String pay) {
        if( cmd.equals("componentStart") ) {
            // component started
            synchronized (SessionTracker.this) {
                // An activity that starts again within the 10 s grace period finds sessionActive
                // still true and continues the same session.
                if( activeComponents == 0 ) {
                    if( !sessionActive ) {
                        startSession();
                    }
                }
                ++activeComponents;
                tracker.log("SessionTracker.componentStart(" + pay + ") -> ActiveComponentsCount=" + activeComponents);
            }

            return true;
        } else if( cmd.equals("componentStop") ) {
            // component stopped
            synchronized (SessionTracker.this) {
                --activeComponents;
                // Each stop that brings the count to 0 schedules its own end task. Earlier tasks
                // are not cancelled; only the last pending one does work, and only if the count is still 0.
                if(activeComponents == 0) {
                    // wait 10s before session end
                    ++pendingEndTasks;
                    tracker.scheduler.schedule(endSessionTask,10, TimeUnit.SECONDS);
                }
                tracker.log("SessionTracker.componentStop(" + pay + ") -> ActiveComponentsCount=" + activeComponents);
            }

            return true;
        }
        return false;
    }
}
