/*
 * Keeps a persisted on/off switch for tracking, which defaults to on, and notifies registered
 * entities only when the state actually changes. init must run before getInstance returns
 * non-null, and calling it again replaces the instance and its entity set.
 */
package com.obnomex.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Iterator;

public class TrackingManager
{

	private static TrackingManager instance;

	private boolean trackingEnabled = false;
	/**
	 * A set, so registering the same entity twice keeps a single entry.
	 */
	private HashSet<TrackingEntity> entities = new HashSet<TrackingEntity>();

	protected Application application;

	public static interface TrackingEntity
	{
		public void onTrackingResumed();

		public void onTrackingPaused();
	}

	protected TrackingManager( Application application )
	{
		this.application = application;
		SharedPreferences sp = application.getSharedPreferences( "prefTrackingManager", Context.MODE_PRIVATE );
		trackingEnabled = sp.getBoolean( "prefTrackingIsOn", true );
	}

	/**
	 * Always saves the flag synchronously with commit, but calls the entities only when the flag
	 * changed: resumed if tracking is now on, paused if it is off.
	 */
	private void notify( boolean onlyised )
	{
		SharedPreferences sp = application.getSharedPreferences( "prefTrackingManager", Context.MODE_PRIVATE );

		sp.edit().putBoolean( "prefTrackingIsOn", trackingEnabled ).commit();

		if( onlyised )
		{

			for( Iterator<TrackingEntity> it = entities.iterator(); it.hasNext(); )
			{
				TrackingEntity e = it.next();
				if( trackingEnabled )
					e.onTrackingResumed();
				else
					e.onTrackingPaused();
			}
		}

	}

	public static TrackingManager getInstance()
	{
		return instance;
	}

	public static void init( Application application )
	{
		instance = new TrackingManager( application );
	}

	public void disableTracking()
	{
		boolean changed = trackingEnabled ? true : false;
		trackingEnabled = false;
		notify( changed );
	}

	public void enableTracking()
	{
		boolean changed = !trackingEnabled ? true : false;
		trackingEnabled = true;
		notify( changed );
	}

	public void addEntity( TrackingEntity e )
	{
		this.entities.add( e );
	}

	public boolean isTrackingOff() {
		return !trackingEnabled;
	}

	public boolean isTrackingOn() {
		return trackingEnabled;
	}

}
