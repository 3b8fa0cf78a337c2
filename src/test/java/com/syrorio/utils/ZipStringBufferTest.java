package com.syrorio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

public class ZipStringBufferTest
{
	@Test
	public void readsAcrossCompressedChunkEdges()
	{
		StringBuffer sb = new StringBuffer();
		ZipStringBuffer zbuf = new ZipStringBuffer(10);
		for (int i = 0; i < 5000; i++)
		{
			sb.append((char) ('a' + i % 26));
			zbuf.append((char) ('a' + i % 26));
		}
		assertEquals(5000, zbuf.length());
		assertEquals(sb.charAt(3071), zbuf.charAt(3071));
		assertEquals(sb.substring(1000, 4900), zbuf.substring(1000, 4900));
		assertEquals(sb.toString(), zbuf.toString());
	}

	@Test
	public void keepsEveryCharAcrossCompressedChunkEdges() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 1023; i++)
			sb.append('a');
		// the pair straddles the first chunk edge
		sb.append("\uD83D\uDE00 \u00e9\u20ac\u4e2d");
		for (int i = 0; i < 1100; i++)
			sb.append('z');
		ZipStringBuffer zbuf = new ZipStringBuffer(1024);
		zbuf.append(sb.toString());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		zbuf.toStream(bout);
		assertArrayEquals(sb.toString().getBytes(), bout.toByteArray());
		assertEquals(sb.charAt(1024), zbuf.charAt(1024));
		assertEquals(sb.toString(), zbuf.toString());
	}

	/** ObjectBuffer has no caller of its own; its cases sit here, beside the other buffer of this package. */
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
