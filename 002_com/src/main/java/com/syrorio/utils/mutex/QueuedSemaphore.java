/*
 * FIFO counting semaphore: doWait takes permits from val or queues a ThreadWait for the shortfall.
 * doSignal adds permits, and checkQueue then hands them to the queue head for as long as the head
 * can be satisfied. LOCK guards val and counts, and each waiter blocks on its own ThreadWait.
 */
package com.syrorio.utils.mutex;

import java.util.LinkedList;

public class QueuedSemaphore
{
	private class ThreadWait
	{
		int count;

		public ThreadWait(int n)
		{
			count = n;
		}
	}

	private Object LOCK = new Object();
	private UnqueuedMutex SIGLOCK = new UnqueuedMutex();
	LinkedList counts;
	int val;

	public QueuedSemaphore(int initial)
	{
		counts = new LinkedList();
		val = initial;
	}

	public void doWait(int count)
	{
		ThreadWait tw;
		synchronized (LOCK)
		{
			if (val >= count)
			{
				val -= count;
				return;
			}
			// take what is available now and wait for the rest
			count -= val;
			val = 0;
			tw = new ThreadWait(count);
			// SIGLOCK stays held from enqueue until the waiter owns tw's monitor; checkQueue takes
			// SIGLOCK around each notify, pairing with this handoff.
			SIGLOCK.lock();
			counts.addLast(tw);
		}
		synchronized (tw)
		{
			SIGLOCK.release();
			// checkQueue sets count to 0 when it serves tw; until then an interrupted or spurious
			// wake-up waits again.
			while (tw.count > 0)
			{
				try
				{
					tw.wait();
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			return;
		}
	}

	public void doSignal(int sig)
	{
		synchronized (LOCK)
		{
			val += sig;
			checkQueue();
		}
	}

	private void checkQueue()
	{
		if (counts.isEmpty()) return;
		ThreadWait tw = (ThreadWait) counts.getFirst();
		int count;
		// Only the head is served, so with val=3 and queued needs of 5 then 1, neither waiter runs
		// until val reaches 5.
		for (count = tw.count; val >= count; count = tw.count)
		{
			val -= count;
			counts.removeFirst();
			SIGLOCK.lock();
			synchronized (tw)
			{
				tw.count = 0;
				tw.notify();
			}
			SIGLOCK.release();
			if (counts.isEmpty()) return;
			tw = (ThreadWait) counts.getFirst();
		}
	}
}
