/*
 * Publishes null or AppState event data as the app state and ignores any other data. It always
 * returns true.
 */
package com.obnomex.p4p;

import com.obnomex.events.EvReceiver;

public class AppStateSetterOnEvent implements EvReceiver
{
	@Override
	public boolean onEvent(String eventName, Object data)
	{
		if (data == null || data instanceof AppState)
		{
			App.getInstance().updateState((AppState) data);
		}
		return true;
	}
	
}
