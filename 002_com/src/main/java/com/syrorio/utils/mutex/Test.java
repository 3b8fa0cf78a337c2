/*
 * Stress test for the mutex classes. First, ten daemon SpeedTest threads loop on spsem for five
 * seconds to give a lock/release rate. Then THREADS SyncTest threads each take one permit from
 * sem, stay 50 ms and give it back. Counters guarded by inlock track how many threads are inside
 * at once and how often the MAX cap is reached.
 */
package com.syrorio.utils.mutex;

import java.util.ArrayList;

public class Test
{
	static boolean DEBUG = false;
	static int THREADS = 5000;
	static int REPETITIONS = 1;
	static int MAX = 80;
	/**
	 * Starts with MAX permits, so at most MAX SyncTests should sit between doWait and doSignal; a
	 * count above MAX prints INSIDE!!!.
	 */
	static QueuedSemaphore sem = new QueuedSemaphore(MAX);
	static UnqueuedMutex spsem = new UnqueuedMutex();
	static Object speedlock = new Object();
	/**
	 * Incremented only while spsem is held, and read once after the five-second sleep.
	 */
	static volatile int completed;

	public static class SpeedTest extends Thread
	{
		final Test outer;

		public SpeedTest(Test test)
		{
			outer = test;
		}

		public void run()
		{
			do
			{
				Test.spsem.lock();
				Test.completed++;
				Test.spsem.release();
			} while (true);
		}
	}

	public static class SyncTest extends Thread
	{
		int id;
		final Test outer;

		public SyncTest(Test test, int i)
		{
			outer = test;
			id = i;
		}

		public void run()
		{
			if (Test.DEBUG)
				System.out.println((new StringBuffer()).append(id).append(" About to Block...").toString());
			try
			{
				Test.sem.doWait(1);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			if (Test.DEBUG)
				System.out.println((new StringBuffer()).append(id).append(" Inside...").toString());
			synchronized (Test.inlock)
			{
				Test.inside++;
				if (Test.inside > Test.max)
				{
					Test.max = Test.inside;
					// A new high mark restarts the count of times MAX was hit.
					Test.maxtimes = 0;
				}
				if (Test.inside == Test.MAX)
					Test.maxtimes++;
				if (Test.inside > Test.MAX)
					System.out.println((new StringBuffer()).append(Test.inside).append(" INSIDE!!! ").toString());
				else
					System.out.print((new StringBuffer()).append("\r").append(Test.inside).append(" in     ").append(Test.finished)
					        .append(" finished         ").toString());
			}
			try
			{
				// Holding the permit for 50 ms makes the threads pile up on sem, so inside can
				// reach MAX.
				Thread.sleep(50L);
			} catch (Throwable throwable)
			{
			}
			synchronized (Test.inlock)
			{
				Test.inside--;
				Test.finished++;
			}
			if (Test.DEBUG)
				System.out.println((new StringBuffer()).append(id).append(" About to exit...").toString());
			Test.sem.doSignal(1);
			if (Test.DEBUG)
				System.out.println((new StringBuffer()).append(id).append(" Done...").toString());
		}
	}

	static Object inlock = new Object();
	static volatile int inside = 0;
	static volatile int finished = 0;
	static int max = 0;
	static int maxtimes = 0;

	public Test()
	{
		ArrayList al = new ArrayList();
		for (int i = 0; i < 10; i++)
		{
			SpeedTest tmp = new SpeedTest(this);
			// Daemon threads, since run never returns and would otherwise keep the JVM alive.
			tmp.setDaemon(true);
			al.add(tmp);
			tmp.start();
		}

		completed = 0;
		try
		{
			// Counts for five seconds, so accesses / 5 is the per-second rate; for example
			// 1,000,000 pairs gives 200000.
			Thread.sleep(5000L);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		int accesses = completed;
		// main keeps spsem locked from here on and never releases it.
		spsem.lock();
		System.out.println((new StringBuffer()).append("approximately ").append(accesses / 5).append(" accesses per second for ")
		        .append(spsem.getClass()).toString());
		for (int k = 0; k < REPETITIONS; k++)
		{
			al = new ArrayList();
			for (int i = 0; i < THREADS; i++)
			{
				SyncTest t = new SyncTest(this, i + 1);
				al.add(t);
				t.start();
			}

			for (int i = 0; i < al.size(); i++)
			{
				SyncTest t = (SyncTest) al.get(i);
				try
				{
					t.join();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		}

		// The expected total is REPETITIONS * (THREADS - MAX); with 1, 5000 and 80 that is 4920.
		System.out.println((new StringBuffer()).append("\nMax = ").append(max).append(", Times Max Achieved = ").append(maxtimes)
		        .append(" out of ").append(REPETITIONS * (THREADS - MAX)).toString());
	}

	public static void main(String args[])
	{
		new Test();
	}
}
