package com.syrorio.utils.mutex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QueuedSemaphoreTest
{
	static int inside, max, finished;

	@Test(timeout = 20000)
	public void neverLetsMoreThanItsPermitsIn() throws Exception
	{
		final QueuedSemaphore sem = new QueuedSemaphore(3);
		final Object lock = new Object();
		Thread[] threads = new Thread[40];
		for (int i = 0; i < threads.length; i++)
		{
			threads[i] = new Thread()
			{
				public void run()
				{
					sem.doWait(1);
					synchronized (lock)
					{
						max = Math.max(max, ++inside);
					}
					try
					{
						Thread.sleep(5);
					}
					catch (InterruptedException e)
					{
					}
					synchronized (lock)
					{
						inside--;
						finished++;
					}
					sem.doSignal(1);
				}
			};
			threads[i].start();
		}
		for (int i = 0; i < threads.length; i++)
			threads[i].join();
		assertEquals(40, finished);
		assertTrue("max inside " + max, max <= 3);
	}

	@Test(timeout = 5000)
	public void interruptedWaiterKeepsWaitingForItsPermit() throws Exception
	{
		final QueuedSemaphore sem = new QueuedSemaphore(0);
		Thread t = new Thread()
		{
			public void run()
			{
				sem.doWait(1);
			}
		};
		t.start();
		while (t.getState() != Thread.State.WAITING)
			Thread.sleep(1);
		t.interrupt();
		t.join(300);
		assertTrue("doWait returned without a permit", t.isAlive());
		sem.doSignal(1);
		t.join();
	}

	@Test(timeout = 5000)
	public void mutexTakenInOneThreadIsReleasedFromAnother() throws Exception
	{
		final UnqueuedMutex m = new UnqueuedMutex();
		m.lock();
		Thread t = new Thread()
		{
			public void run()
			{
				m.lock();
			}
		};
		t.start();
		t.join(200);
		assertTrue("second lock did not block", t.isAlive());
		m.release();
		t.join();
	}
}
