package com.syrorio.utils.multiplex;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Splits the frames written by a MultiplexerOutputStream (format described there) back into
 * one InputStream per channel. A daemon thread reads the shared stream and queues each frame's
 * data on its channel, so a channel that is not read never holds up the others. When the shared
 * stream ends every channel ends; when it fails every channel throws once its queued data is read.
 */
public class MultiplexerInputStream implements MultiplexingInput, Runnable
{
	DataInputStream in;
	HashMap channels = new HashMap();
	boolean ended = false;
	IOException error = null;

	public MultiplexerInputStream(InputStream in)
	{
		this.in = new DataInputStream(in);
		Thread t = new Thread(this, "Multiplexer reader");
		t.setDaemon(true);
		t.start();
	}

	public InputStream getInputStream(short channel)
	{
		return channel(channel);
	}

	ChannelInputStream channel(short channel)
	{
		synchronized (channels)
		{
			Short key = Short.valueOf(channel);
			ChannelInputStream c = (ChannelInputStream) channels.get(key);
			if (c == null)
			{
				c = new ChannelInputStream(channel);
				if (ended)
				{
					c.end(error);
				}
				channels.put(key, c);
			}
			return c;
		}
	}

	public void run()
	{
		IOException failure = null;
		try
		{
			while (true)
			{
				int hi = in.read();
				if (hi == -1)
				{
					break;
				}
				short channel = (short) ((hi << 8) | in.readUnsignedByte());
				int len = in.readInt();
				if (len == -1)
				{
					channel(channel).end(null);
					continue;
				}
				if (len < 0 || len > MultiplexerOutputStream.MAX_FRAME)
				{
					throw new IOException("Corrupt multiplexed stream: frame length " + len);
				}
				byte[] b = new byte[len];
				in.readFully(b);
				channel(channel).add(b);
			}
		}
		catch (EOFException e)
		{
			failure = new IOException("Multiplexed stream ended inside a frame");
		}
		catch (IOException e)
		{
			failure = e;
		}
		synchronized (channels)
		{
			ended = true;
			error = failure;
			for (Iterator it = channels.values().iterator(); it.hasNext();)
			{
				((ChannelInputStream) it.next()).end(failure);
			}
		}
	}

	static class ChannelInputStream extends InputStream
	{
		short channel;
		LinkedList chunks = new LinkedList();
		int pos = 0;
		boolean eof = false;
		boolean closed = false;
		IOException error = null;

		ChannelInputStream(short channel)
		{
			this.channel = channel;
		}

		synchronized void add(byte[] b)
		{
			if (!closed && !eof && b.length > 0)
			{
				chunks.add(b);
				notifyAll();
			}
		}

		synchronized void end(IOException e)
		{
			if (!eof)
			{
				eof = true;
				error = e;
				notifyAll();
			}
		}

		public int read() throws IOException
		{
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n == -1 ? -1 : b[0] & 0xff;
		}

		public synchronized int read(byte[] b, int off, int len) throws IOException
		{
			if (off < 0 || len < 0 || off + len > b.length)
			{
				throw new IndexOutOfBoundsException();
			}
			if (len == 0)
			{
				return 0;
			}
			while (chunks.isEmpty() && !eof && !closed)
			{
				try
				{
					wait();
				}
				catch (InterruptedException e)
				{
					throw new InterruptedIOException("Interrupted reading multiplexed channel " + channel);
				}
			}
			if (closed)
			{
				return -1;
			}
			if (chunks.isEmpty())
			{
				if (error != null)
				{
					IOException x = new IOException("Multiplexed channel " + channel + " failed: " + error.getMessage());
					x.initCause(error);
					throw x;
				}
				return -1;
			}
			int n = 0;
			while (n < len && !chunks.isEmpty())
			{
				byte[] c = (byte[]) chunks.getFirst();
				int k = Math.min(len - n, c.length - pos);
				System.arraycopy(c, pos, b, off + n, k);
				n += k;
				pos += k;
				if (pos == c.length)
				{
					chunks.removeFirst();
					pos = 0;
				}
			}
			return n;
		}

		public synchronized int available()
		{
			int n = -pos;
			for (Iterator it = chunks.iterator(); it.hasNext();)
			{
				n += ((byte[]) it.next()).length;
			}
			return n;
		}

		public synchronized void close()
		{
			closed = true;
			chunks.clear();
			pos = 0;
			notifyAll();
		}
	}
}
