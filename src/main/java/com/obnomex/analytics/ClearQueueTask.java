/*
 * Empties the queue's pending events and then saves the emptied queue to its file.
 */
package com.obnomex.analytics;

class ClearQueueTask implements Runnable
{
	final EventQueue queue;
	@Override
	public void run()
	{
		queue.pending.clear();
		queue.saveQueue();
	}

	ClearQueueTask(EventQueue queue)
	{
		this.queue = queue;
	}
}
