package com.syrorio.nodelink.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;

/**
 * The queues between a NodeLink's threads: BlockingObjectInputStream with several readers, and
 * ContinuousByteOutputStream's waitUntilCleared against fetchBytes.
 */
public class BlockingStreamsTest
{
	/** Takes one object from the queue in a thread of its own. */
	static class Next extends Thread
	{
		BlockingObjectInputStream q;
		Object got;
		Exception failed;

		Next(BlockingObjectInputStream q)
		{
			this.q = q;
			start();
		}

		public void run()
		{
			try
			{
				got = q.next();
			}
			catch (Exception e)
			{
				failed = e;
			}
		}
	}

	static void waitUntil(Thread t, Thread.State state) throws Exception
	{
		while (t.getState() != state)
			Thread.sleep(10);
	}

	@Test(timeout = 10000)
	public void twoReadersOfOneQueuedObjectEachGetAnObject() throws Exception
	{
		BlockingObjectInputStream q = new BlockingObjectInputStream();
		q.add("first");
		Next a;
		Next b;
		synchronized (q.objs_LOCK)
		{
			// both readers get as far as they can while the one object is queued
			a = new Next(q);
			b = new Next(q);
			Thread.sleep(200);
			waitUntil(a, Thread.State.BLOCKED);
			waitUntil(b, Thread.State.BLOCKED);
		}
		// one reader takes the object; the other is then waiting for the next
		while (a.getState() != Thread.State.WAITING && b.getState() != Thread.State.WAITING && (a.isAlive() || b.isAlive()))
			Thread.sleep(10);
		q.add("second");
		a.join(2000);
		b.join(2000);
		assertEquals(null, a.failed);
		assertEquals(null, b.failed);
		assertTrue(a.got + " " + b.got, "first".equals(a.got) != "first".equals(b.got));
	}

	@Test(timeout = 10000)
	public void closingWakesEveryBlockedReader() throws Exception
	{
		BlockingObjectInputStream q = new BlockingObjectInputStream();
		Next a = new Next(q);
		Next b = new Next(q);
		waitUntil(a, Thread.State.WAITING);
		waitUntil(b, Thread.State.WAITING);
		IOException closed = new IOException("closed");
		q.setClosed(closed);
		a.join(2000);
		b.join(2000);
		assertSame(closed, a.failed);
		assertSame(closed, b.failed);
	}

	/** Waits in a thread of its own until the stream's bytes are fetched. */
	static Thread waitUntilCleared(final ContinuousByteOutputStream out) throws Exception
	{
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					out.waitUntilCleared(5000);
				}
				catch (InterruptedException e)
				{
				}
			}
		};
		t.start();
		waitUntil(t, Thread.State.TIMED_WAITING);
		return t;
	}

	@Test(timeout = 10000)
	public void waitUntilClearedLastsUntilEveryByteIsFetchedInPieces() throws Exception
	{
		ContinuousByteOutputStream out = new ContinuousByteOutputStream();
		out.write(new byte[10]);
		Thread waiter = waitUntilCleared(out);
		assertEquals(4, out.fetchBytes(4).length);
		waiter.join(300);
		assertTrue("six bytes are still to be fetched", waiter.isAlive());
		assertEquals(4, out.fetchBytes(4).length);
		assertEquals(2, out.fetchBytes(4).length);
		waiter.join(2000);
		assertFalse(waiter.isAlive());
	}

	@Test(timeout = 10000)
	public void waitUntilClearedCountsBytesWrittenAfterAPieceWasFetched() throws Exception
	{
		ContinuousByteOutputStream out = new ContinuousByteOutputStream();
		out.write(new byte[10]);
		assertEquals(4, out.fetchBytes(4).length);
		out.write(new byte[5]);
		Thread waiter = waitUntilCleared(out);
		assertEquals(6, out.fetchBytes(8).length);
		waiter.join(300);
		assertTrue("five bytes are still to be fetched", waiter.isAlive());
		assertEquals(5, out.fetchBytes(8).length);
		waiter.join(2000);
		assertFalse(waiter.isAlive());
	}
}
