/*
 * Tracks how many app components are running and tells App when none has run for a while.
 * Components call notifyComponentStart and notifyComponentStop, which broadcast an intent limited
 * to this package, and the single receiver created by init counts them. When a broadcast leaves
 * the count at zero or below, an IdleCheck thread waits ten seconds. If the count is still not
 * positive, it marks the app idle and calls App.onAppIdle. init must run before the first
 * notification, since only the constructor registers the receiver.
 */
package com.obnomex.p4p;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

public class GlobalAppMonitor extends BroadcastReceiver
{
    /**
     * Re-reading the count after the pause lets a component that starts in the meantime cancel the
     * idle call. For example, a stop at 0 s and a start at 3 s leave the count at 1 when the check
     * runs at 10 s.
     */
    private class IdleCheck extends Thread
    {
        @Override
        public void run()
        {
            try
            {
                int pause = 10 * 1000;
                Thread.sleep(pause);
            }
            catch (Throwable th)
            {

            }
            try
            {
                if (activeComponents <= 0)
                {
                    idle = true;
                    App.getInstance().onAppIdle();
                }
            }
            catch (Throwable th)
            {

            }
        }
    }

    /**
     * Set false by the first start after idling and set true again by IdleCheck.
     */
    private boolean idle = true;

    private int activeComponents = 0;

    private static GlobalAppMonitor instance = null;

    private static Context appContext = null;

    public static void init(Context context)
    {
        // The context is stored before the monitor is built because the constructor registers
        // through it; later calls change neither field.
        if (appContext == null)
        {
            appContext = context.getApplicationContext();
        }
        if (instance == null)
        {
            instance = new GlobalAppMonitor();
        }
    }

    public static boolean isActive()
    {
        if (instance == null)
        {
            // Before init there is no counter, so this reports false.
            return defaultCount > 0;
        }
        return instance.activeComponents > 0;
    }

    public static final int defaultCount = 0;

    private static Intent buildActionIntent(Context context)
    {
        String packageName = context.getPackageName();
        String action = packageName + ".GlobalAppMonitor";
        Intent i = new Intent(action);
        // setPackage limits delivery to this app's own package and matches the action the
        // constructor registers for.
        i.setPackage(packageName);
        return i;
    }

    public static void notifyComponentStart(Context context)
    {
        Intent i = buildActionIntent(context);
        i.putExtra("componentStart", true);
        context.sendBroadcast(i);
    }

    public static void notifyComponentStop(Context context)
    {
        Intent i = buildActionIntent(context);
        i.putExtra("componentStop", true);
        context.sendBroadcast(i);
    }

    protected GlobalAppMonitor()
    {
        String action = appContext.getPackageName() + ".GlobalAppMonitor";
        // From Android 13 the receiver is registered not exported; before that it demands the
        // app's signature permission (declared in the manifest), so other apps cannot send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            appContext.registerReceiver(this, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        else
            appContext.registerReceiver(this, new IntentFilter(action),
                    appContext.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // The boolean extra tells a start from a stop; an intent carrying neither only reaches
            // the idle check.
            if (intent.getBooleanExtra("componentStart", false))
            {
                activeComponents++;
                if (idle && activeComponents > 0)
                {
                    idle = false;
                    App.getInstance();
                    boolean debugFlag = ClientConfig.featureEnabled;
                }
                return;
            }
            if (intent.getBooleanExtra("componentStop", false))
            {
                // Unbalanced stops can drive the count negative; the idle checks treat any value
                // at or below zero as idle.
                activeComponents--;
                return;
            }
        }
        catch (Throwable th)
        {
            // errors are swallowed; the idle check below still runs
        }
        finally
        {
            // The finally block also runs after the returns above. So every broadcast that leaves
            // the count at or below zero starts its own IdleCheck, and several close together can
            // each call onAppIdle.
            Log.i(logTag, "activeCmpCount: " + activeComponents);
            if (activeComponents <= 0)
            {
                Thread idleCheck = new IdleCheck();
                idleCheck.start();
            }
        }
    }

    private static final String logTag = GlobalAppMonitor.class.getSimpleName();
}
