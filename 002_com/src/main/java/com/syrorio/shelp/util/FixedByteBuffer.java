package com.syrorio.shelp.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Keeps the last SIZE bytes written to standard output, for the session's debug information.
 */
public class FixedByteBuffer extends OutputStream
{
	public static final int SIZE = 256 * 1024;
	public static final FixedByteBuffer INSTANCE = new FixedByteBuffer(SIZE);

	byte[] buf;
	int next = 0;
	boolean wrapped = false;

	public FixedByteBuffer(int size)
	{
		buf = new byte[size];
	}

	/**
	 * Standard output goes on to where it went, and into INSTANCE too.
	 */
	public static synchronized void injectIntoStdout()
	{
		if (System.out instanceof Tee)
		{
			return;
		}
		System.setOut(new Tee(System.out));
	}

	static class Tee extends PrintStream
	{
		Tee(final PrintStream orig)
		{
			super(new OutputStream()
			{
				public void write(int b)
				{
					orig.write(b);
					INSTANCE.write(b);
				}

				public void write(byte[] b, int off, int len)
				{
					orig.write(b, off, len);
					INSTANCE.write(b, off, len);
				}

				public void flush()
				{
					orig.flush();
				}
			}, true);
		}
	}

	public synchronized void write(int b)
	{
		buf[next++] = (byte) b;
		if (next == buf.length)
		{
			next = 0;
			wrapped = true;
		}
	}

	public synchronized void write(byte[] b, int off, int len)
	{
		for (int i = 0; i < len; i++)
		{
			write(b[off + i]);
		}
	}

	/**
	 * Writes what is kept, oldest first.
	 */
	public synchronized void writeContentsTo(PrintStream out)
	{
		if (wrapped)
		{
			out.write(buf, next, buf.length - next);
		}
		out.write(buf, 0, next);
		out.flush();
	}
}
