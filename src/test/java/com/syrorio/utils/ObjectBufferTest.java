package com.syrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

public class ObjectBufferTest
{
	static Thread reader(final ObjectBuffer buf, final Object got[])
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					got[0] = buf.next();
				}
				catch (Throwable e)
				{
					got[0] = e;
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return t;
	}

	static void waitFor(Thread t, Thread.State state) throws InterruptedException
	{
		while (t.getState() != state)
			Thread.sleep(1);
	}

	@Test(timeout = 5000)
	public void objectBufferTimedNextReturnsNullOnceItsTimeIsUp() throws Exception
	{
		assertNull(new ObjectBuffer().next(100));
	}

	@Test(timeout = 5000)
	public void objectBufferNextWaitsAgainWhenItsItemIsTakenFirst() throws Exception
	{
		ObjectBuffer buf = new ObjectBuffer();
		buf.add("a");
		Object got[] = new Object[1];
		Thread t;
		synchronized (buf.lock)
		{
			t = reader(buf, got);
			waitFor(t, Thread.State.BLOCKED);
			buf.remove("a");
		}
		t.join(200);
		assertTrue("next ended with " + got[0], t.isAlive());
		buf.add("b");
		t.join();
		assertEquals("b", got[0]);
	}

	@Test(timeout = 5000)
	public void objectBufferErrorReachesEveryWaitingReader() throws Exception
	{
		ObjectBuffer buf = new ObjectBuffer();
		Object got1[] = new Object[1], got2[] = new Object[1];
		Thread t1 = reader(buf, got1), t2 = reader(buf, got2);
		waitFor(t1, Thread.State.WAITING);
		waitFor(t2, Thread.State.WAITING);
		IOException ex = new IOException("gone");
		buf.setError(ex);
		t1.join(1000);
		t2.join(1000);
		assertFalse(t1.isAlive() || t2.isAlive());
		assertEquals(ex, got1[0]);
		assertEquals(ex, got2[0]);
	}
}
