/*
 * Keeps a file-backed list of pending JSON events, capped at 1000, and hands them out in batches
 * for sending. Loading, enqueueing, clearing and saving run as tasks on tracker.scheduler, and
 * pending is null until the load task has assigned it. takeBatch returns the same batch until
 * commitBatch ends it, and commitBatch(true) drops the sent events from the front and schedules a
 * save. The file holds an int count followed by one UTF string per event.
 */
package com.obnomex.analytics;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class EventQueue
{
	EventQueue(P4PLifeTracker tracker)
	{
		this.tracker = tracker;

		// Load the persisted queue in the background.
		tracker.scheduler.execute(new Runnable()
		{
			@Override public void run()
			{
				InputStream in = null;
				try
				{
					in = tracker.openDecryptingStream(tracker.initializer.queueFile);
					DataInputStream dataIn = new DataInputStream(in);

					int count = dataIn.readInt();

					List<JSONObject> queue = new LinkedList<JSONObject>();
					for(int i = 0; i < count; i++)
					{
						String jsonStr = dataIn.readUTF();
						JSONObject json = null;
						
						json = new JSONObject(jsonStr);

						queue.add(json);
					}

					// Assigned only after every entry parses; any failure, including a missing
					// file, leaves an empty list instead.
					pending = queue;
				}
				catch(Throwable t)
				{
					if(tracker.initializer != null && tracker.initializer.loggingEnabled)
						Log.e("P4PLifeTracker", "loadQueue", t);
					pending = new LinkedList<JSONObject>();
				}
				finally
				{
					try { in.close(); } catch(Throwable ignored) {  }
				}
			}
		});
	}

	void saveQueue()
	{
		OutputStream out = null;
		try
		{
			out = tracker.openEncryptingStream(tracker.initializer.queueFile);
			DataOutputStream dataOut = new DataOutputStream(out);

			dataOut.writeInt(pending.size());

			for(JSONObject event : pending)
			{
				String jsonStr;
				
				jsonStr = event.toString();

				dataOut.writeUTF(jsonStr);
			}
		}
		catch (Throwable t)
		{
			if(tracker.initializer != null && tracker.initializer.loggingEnabled)
				Log.e("P4PLifeTracker", "saveQueue.run", t);
		}
		finally
		{
			try { out.close(); } catch(Throwable ignored) {  }
		}
	}

	protected P4PLifeTracker tracker;
	protected List<JSONObject> pending;
	protected JSONArray batch;
	protected int sentCount;

	public void enqueue(final JSONObject event)
	{
		tracker.scheduler.execute(new Runnable()
		{
			@Override public void run()
			{
				pending.add(event);
				// Drop the oldest event once the queue is full.
				if(pending.size() > 1000)
				{
					pending.remove(0);
				}
			}
		});
		tracker.scheduler.execute(new Runnable()
		{
			@Override public void run()
			{
				saveQueue();
			}
		});
	}

	/**
	 * Tracking was switched off: the events collected so far are dropped, so none of them is sent
	 * later.
	 */
	public void pauseTracking()
	{
		tracker.scheduler.execute(new Runnable()
		{
			@Override public void run()
			{
				// pending can still be null if the load task has not run yet.
				if(pending != null) pending.clear();
				batch = null;
				sentCount = 0;
				saveQueue();
			}
		});
	}

	public void commitBatch(boolean wasSent)
	{
		if(batch == null) return;

		if(wasSent)
		{
			// takeBatch copied the first sentCount events, so that many are removed from the
			// front.
			Iterator<JSONObject> iter = pending.iterator();
			for(int i = 0; iter.hasNext() && i < sentCount; i++)
			{
				iter.next();
				iter.remove();
			}

			tracker.scheduler.execute(new Runnable()
			{
				@Override public void run()
				{
					saveQueue();
				}
			});
		}
		// Cleared even when sending failed, so the unsent events stay in pending for the next
		// takeBatch.
		batch = null;
		sentCount = 0;
	}

	public JSONArray takeBatch(int count)
	{
		// An uncommitted batch is returned unchanged, whatever count is asked.
		if(batch != null) return batch;

		batch = new JSONArray();
		// E.g. count 50 with 12 pending gives 12.
		sentCount = Math.min(count, pending.size());

		Iterator<JSONObject> iter = pending.iterator();
		for(int i = 0; iter.hasNext() && i < sentCount; i++)
		{
			batch.put(iter.next());
		}
		sentCount = batch.length();

		return batch;
	}
}
