package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;

import java.util.LinkedList;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Screen channel (1) of the technician's side: decodes the customer's screen into the window
 * (the format is described in the customer's ScreenServer).
 */
public class ScreenController extends ChannelController implements MSG
{
	LinkedList flushes = new LinkedList();
	Inflater inflater = new Inflater();

	public ScreenController(Controller controller, ClientUserInterface gui, MessageReader in)
	{
		super(controller, gui, in, null);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Message m = in.read();
				int type = m.getType();
				if (type == SCREEN_CHUNK)
				{
					int x = ((Integer) m.get(0)).intValue();
					int y = ((Integer) m.get(1)).intValue();
					int w = ((Integer) m.get(2)).intValue();
					int h = ((Integer) m.get(3)).intValue();
					int enc = ((Integer) m.get(4)).intValue();
					gui.paintRemoteScreen(x, y, w, h, decode(w, h, enc, (byte[]) m.get(5)));
				}
				else if (type == SCREEN_SIZE)
				{
					gui.setRemoteScreenSize(((Integer) m.get(0)).intValue(), ((Integer) m.get(1)).intValue());
				}
				else if (type == SCREEN_FLUSH)
				{
					synchronized (flushes)
					{
						flushes.add(m);
						flushes.notifyAll();
					}
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("[ScreenController] screen channel closed: " + e);
		}
	}

	/**
	 * The w*h ARGB pixels of a chunk.
	 */
	int[] decode(int w, int h, int enc, byte[] data) throws DataFormatException
	{
		int per = enc == 5 ? 1 : 3;
		byte[] raw = new byte[w * h * per];
		inflater.reset();
		inflater.setInput(data);
		int n = 0;
		while (n < raw.length && !inflater.finished())
		{
			int got = inflater.inflate(raw, n, raw.length - n);
			if (got == 0 && (inflater.needsInput() || inflater.needsDictionary()))
			{
				throw new DataFormatException("screen chunk cut short");
			}
			n += got;
		}
		if (n < raw.length)
		{
			throw new DataFormatException("screen chunk cut short");
		}

		int[] pixels = new int[w * h];
		for (int i = 0, p = 0; i < pixels.length; i++)
		{
			if (per == 1)
			{
				int g = raw[p++] & 0xFF;
				pixels[i] = 0xFF000000 | (g << 16) | (g << 8) | g;
			}
			else
			{
				pixels[i] = 0xFF000000 | ((raw[p] & 0xFF) << 16) | ((raw[p + 1] & 0xFF) << 8) | (raw[p + 2] & 0xFF);
				p += 3;
			}
		}
		return pixels;
	}

	/**
	 * The next flush reply, or null after ms without one.
	 */
	public Message waitForScreenFlush(long ms)
	{
		long until = System.currentTimeMillis() + ms;
		synchronized (flushes)
		{
			while (flushes.isEmpty())
			{
				long left = until - System.currentTimeMillis();
				if (left <= 0)
				{
					return null;
				}
				try
				{
					flushes.wait(left);
				}
				catch (InterruptedException e)
				{
					return null;
				}
			}
			return (Message) flushes.removeFirst();
		}
	}
}
