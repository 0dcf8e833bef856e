package com.obnomex.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Allows communications to/from multiple processes in the same application.
 */

class MultiProcessComm extends BroadcastReceiver
{
	public interface Callback
	{
		/** @return true if done processing the message. */
		boolean onMessage(String action, String param);
	}

	/**
	 * The main process calls callbacks directly; other processes broadcast to it.
	 */
	public void dispatch(String action, String param)
	{
		if(tracker.initializer.isMainProcess)
		{
			// Callbacks run in list order, stopping at the first that returns true.
			for(int i = 0; i < callbacks.size(); i++)
			{
				if(callbacks.get(i).onMessage(action, param)) break;
			}
		}
		else
		{
			Intent intent = new Intent(this.action);
			intent.putExtra("MultiProcessComm.Action", action);
			intent.putExtra("MultiProcessComm.Param", param);
			// Limits delivery to this application's own package.
			intent.setPackage(tracker.initializer.application.getPackageName());
			tracker.initializer.application.sendBroadcast(intent);
		}
	}

	MultiProcessComm(P4PLifeTracker tracker)
	{
		this.tracker = tracker;

		action = tracker.initializer.application.getPackageName()+".analytics.MultiProcessComm";
		// Only the main process registers, so only it receives these messages.
		if(this.tracker.initializer.isMainProcess)
		{
			filter = new IntentFilter(action);
			// From Android 13 the receiver is registered not exported; before that it demands the
			// app's signature permission (declared in the manifest), so other apps cannot send to it.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				tracker.initializer.application.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
			else
				tracker.initializer.application.registerReceiver(this, filter,
						tracker.initializer.application.getPackageName() + ".permission.INTERNAL_BROADCAST", null);
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		if(intent.getAction().equals(action))
		{
			// This local shadows the field, which holds the broadcast action name.
			String action = intent.getStringExtra("MultiProcessComm.Action");
			String param = intent.getStringExtra("MultiProcessComm.Param");
			for(int i = 0; i < callbacks.size(); i++)
			{
				if(callbacks.get(i).onMessage(action, param)) break;
			}
		}
	}

	protected IntentFilter filter;
	protected P4PLifeTracker tracker;
	protected List<Callback> callbacks = new ArrayList<Callback>();
	protected String action;
}
