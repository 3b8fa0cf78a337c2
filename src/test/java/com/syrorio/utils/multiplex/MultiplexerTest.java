package com.syrorio.utils.multiplex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;

public class MultiplexerTest
{
	static byte[] pattern(int n, int seed)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
		{
			b[i] = (byte) (i * seed + i / 251);
		}
		return b;
	}

	static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[777];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

	@Test
	public void channelsWrittenAtOnceKeepTheirOwnBytes() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		final MultiplexerOutputStream mxout = new MultiplexerOutputStream(wire);
		final byte[][] data = {pattern(100000, 7), pattern(50001, 13), pattern(3, 1)};
		Thread[] writers = new Thread[data.length];
		for (int c = 0; c < data.length; c++)
		{
			final int ch = c == 2 ? 11 : c;
			final byte[] d = data[c];
			writers[c] = new Thread()
			{
				public void run()
				{
					try
					{
						OutputStream out = mxout.getOutputStream((short) ch);
						for (int i = 0; i < d.length; i += 1000)
						{
							out.write(d, i, Math.min(1000, d.length - i));
						}
						out.write(d, 0, 0);
						out.close();
					}
					catch (IOException e)
					{
						throw new RuntimeException(e);
					}
				}
			};
			writers[c].start();
		}
		for (int c = 0; c < writers.length; c++)
		{
			writers[c].join();
		}

		MultiplexerInputStream mxin = new MultiplexerInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertArrayEquals(data[2], readAll(mxin.getInputStream((short) 11)));
		assertArrayEquals(data[1], readAll(mxin.getInputStream((short) 1)));
		assertArrayEquals(data[0], readAll(mxin.getInputStream((short) 0)));
		assertEquals(-1, mxin.getInputStream((short) 5).read());
	}

	@Test
	public void aStreamCutInsideAFrameFailsTheChannelAfterItsData() throws Exception
	{
		ByteArrayOutputStream wire = new ByteArrayOutputStream();
		MultiplexerOutputStream mxout = new MultiplexerOutputStream(wire);
		mxout.getOutputStream((short) 2).write(new byte[] {1, 2, 3});
		mxout.getOutputStream((short) 2).write(new byte[] {4, 5, 6});
		byte[] cut = new byte[wire.size() - 1];
		System.arraycopy(wire.toByteArray(), 0, cut, 0, cut.length);

		InputStream in = new MultiplexerInputStream(new ByteArrayInputStream(cut)).getInputStream((short) 2);
		byte[] got = new byte[3];
		assertEquals(3, in.read(got));
		assertArrayEquals(new byte[] {1, 2, 3}, got);
		try
		{
			in.read();
			fail("a truncated frame read as a clean end");
		}
		catch (IOException expected)
		{
		}
	}
}
