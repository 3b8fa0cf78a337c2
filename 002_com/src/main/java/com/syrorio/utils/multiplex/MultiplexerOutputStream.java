package com.syrorio.utils.multiplex;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;

/**
 * Carries many numbered channels over one OutputStream; MultiplexerInputStream splits them
 * again at the other end.
 * <p>
 * Frame format (big-endian): short channel, int length, then length bytes of that channel's
 * data (at most MAX_FRAME). A length of -1 with no data closes the channel: its reader then sees
 * the end of its stream.
 * <p>
 * Each write on a channel goes out at once as one or more whole frames; flush() on a channel
 * flushes the shared stream, and close() sends the closing frame and flushes.
 */
public class MultiplexerOutputStream implements MultiplexingOutput
{
	static final int MAX_FRAME = 32768;

	OutputStream out;
	HashMap channels = new HashMap();
	Object lock = new Object();

	public MultiplexerOutputStream(OutputStream out)
	{
		this.out = out;
	}

	public OutputStream getOutputStream(short channel)
	{
		synchronized (channels)
		{
			Short key = Short.valueOf(channel);
			ChannelOutputStream c = (ChannelOutputStream) channels.get(key);
			if (c == null)
			{
				c = new ChannelOutputStream(channel);
				channels.put(key, c);
			}
			return c;
		}
	}

	void sendFrame(short channel, byte[] b, int off, int len) throws IOException
	{
		int n = Math.max(len, 0);
		byte[] frame = new byte[6 + n];
		frame[0] = (byte) (channel >> 8);
		frame[1] = (byte) channel;
		frame[2] = (byte) (len >> 24);
		frame[3] = (byte) (len >> 16);
		frame[4] = (byte) (len >> 8);
		frame[5] = (byte) len;
		if (n > 0)
		{
			System.arraycopy(b, off, frame, 6, n);
		}
		synchronized (lock)
		{
			out.write(frame);
		}
	}

	void flushShared() throws IOException
	{
		synchronized (lock)
		{
			out.flush();
		}
	}

	class ChannelOutputStream extends OutputStream
	{
		short channel;
		boolean closed = false;

		ChannelOutputStream(short channel)
		{
			this.channel = channel;
		}

		public void write(int b) throws IOException
		{
			write(new byte[] {(byte) b}, 0, 1);
		}

		public synchronized void write(byte[] b, int off, int len) throws IOException
		{
			if (closed)
			{
				throw new IOException("Multiplexed channel " + channel + " is closed");
			}
			if (off < 0 || len < 0 || off + len > b.length)
			{
				throw new IndexOutOfBoundsException();
			}
			while (len > 0)
			{
				int n = Math.min(len, MAX_FRAME);
				sendFrame(channel, b, off, n);
				off += n;
				len -= n;
			}
		}

		public void flush() throws IOException
		{
			flushShared();
		}

		public synchronized void close() throws IOException
		{
			if (!closed)
			{
				closed = true;
				sendFrame(channel, null, 0, -1);
				flushShared();
			}
		}
	}
}
