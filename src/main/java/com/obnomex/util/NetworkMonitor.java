/*
 * Tracks the device's active network type and broadcasts changes as events. init must run first:
 * it stores the application context, which the constructor needs to register the receiver for
 * connectivity changes. It then creates the single instance that getInstance returns; getInstance
 * gives null before that. onReceive maps the active network through getNetworkType and posts it on
 * the event bus. isConnected and isOnline ask the policy whether that type allows server traffic.
 */
package com.obnomex.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obnomex.events.EV;

public class NetworkMonitor extends BroadcastReceiver {

    public static enum NETWORK {
        NONE,
        MOBILE,
        WIFI,
        ETHERNET,
        BLUETOOTH,
        OTHER,
    }

    public static String networkName(NETWORK n) {
        switch (n) {
            case NONE:
                return "NONE";
            case MOBILE:
                return "MOBILE";
            case WIFI:
                return "WIFI";
            case ETHERNET:
                return "ETHERNET";
            case BLUETOOTH:
                return "BLUETOOTH";
            case OTHER:
                return "OTHER";
        }
        return "OTHER";
    }

    /**
     * Declares no methods; isConnected and isOnline cast policy to DefaultNetworkPolicy, so any
     * other implementation would throw ClassCastException there.
     */
    public static interface NetworkPolicy {
    }

    class DefaultNetworkPolicy implements NetworkPolicy {

        /**
         * Allows every connected type; only NONE is refused.
         */
        public boolean shouldSendToServer(NETWORK net) {
            return net!=NETWORK.NONE;
        }
    }

    private static NetworkMonitor instance = null;
    private static Context context;
    protected NetworkPolicy policy;
    /**
     * Same result as isOnline: true for any type except NONE.
     */
    public boolean isConnected() {
        return ((DefaultNetworkPolicy) policy).shouldSendToServer(getNetworkType(getConnectivityManager().getActiveNetworkInfo()));
    }

    public boolean isOnline() {
        return ((DefaultNetworkPolicy) policy).shouldSendToServer(getNetworkType(getConnectivityManager().getActiveNetworkInfo()));
    }

    protected NetworkMonitor() {
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        policy = new DefaultNetworkPolicy();
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                NetworkInfo currentNetworkInfo = getConnectivityManager().getActiveNetworkInfo();
                boolean forceUpdate = false;
                // Missing network info or the no-connectivity extra forces an update, so a loss of
                // connection is reported as NONE.
                if (currentNetworkInfo == null || intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
                    forceUpdate = true;
                // A network that is present but not connected, without the no-connectivity flag,
                // posts nothing.
                if ((currentNetworkInfo != null && currentNetworkInfo.isConnected()) || forceUpdate) {
                    NETWORK currentNetwork = getNetwork();
                    networkName(currentNetwork);
                    EV.post("evNetworkMonitorStatusUpdate", currentNetwork);
                }
            }
        } catch(Throwable t) {
        }
    }

    public static NetworkMonitor getInstance()
    {
        return instance;
    }

    /**
     * Null or disconnected info gives NONE; connected types other than the four listed give OTHER.
     */
    private NETWORK getNetworkType(NetworkInfo netinfo)
    {
        if (netinfo != null && netinfo.isConnected()) {
            if (netinfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NETWORK.ETHERNET;
            } else if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK.WIFI;
            } else if (netinfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) {
                return NETWORK.BLUETOOTH;
            } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK.MOBILE;
            }
            return NETWORK.OTHER;
        } else {
            return NETWORK.NONE;
        }
    }

    public static void init(Context ctx) {
        // Only the first context is kept, stored as its application context, so later calls cannot
        // swap it.
        if (context==null)
            context = ctx.getApplicationContext();
        // The context must be assigned before construction, since the constructor registers the
        // receiver through it.
        if (instance==null) {
            instance = new NetworkMonitor();
        }
    }

    protected ConnectivityManager getConnectivityManager() {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public NETWORK getNetwork() {
        return getNetworkType(getConnectivityManager().getActiveNetworkInfo());
    }
}
