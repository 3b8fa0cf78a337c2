package com.syrorio.utils.mutex;

/**
 * A lock that any thread may release, and that may be taken and released outside any monitor.
 * Waiting threads are not queued: whichever wakes first after a release takes it.
 */
public class UnqueuedMutex
{
	private boolean locked = false;

	public synchronized void lock()
	{
		boolean interrupted = false;
		while (locked)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				interrupted = true;
			}
		}
		locked = true;
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	public synchronized void release()
	{
		locked = false;
		notify();
	}
}
