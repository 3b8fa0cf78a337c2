package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.message.Message;

import java.awt.Dimension;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.Deflater;

/**
 * Screen channel (1) of the customer's side: grabs the screen and sends its changed chunks.
 * <p>
 * A request (SCREEN_REQUEST) names the area in screen pixels and how to send it; scaling 151 and
 * 152 halve and quarter it. Each pass sends SCREEN_SIZE when the scaled screen size changed, then a
 * SCREEN_CHUNK [x, y, w, h, enc, byte[]] per changed chunk in scaled pixels, then SCREEN_PASS_END.
 * The bytes are the chunk's pixels, row-major, DEFLATE-compressed: three bytes (red, green, blue)
 * per pixel in colour (enc 3), one grey byte per pixel otherwise (enc 5). Each channel is cut to
 * coldepth levels (255 or more keeps all) before compression. A flush request is answered, in
 * order, with SCREEN_FLUSH [n]. With continuous updates on, passes repeat every update delay ms.
 */
public class ScreenServer extends ChannelServer implements ScreenChunkProcessor, HumanInputTracker, MSG
{
	boolean useHardwareAcceleratedScreenGrab = false;

	ScreenChunkGrabber grabber = null;
	Object LOCK = new Object();
	GrabSpec spec = null;
	int scal = 150;
	int updelay = 83;
	boolean continuous = false;
	boolean pending = false;
	boolean clear = false;
	ArrayList flushes = new ArrayList();
	Dimension lastSize = null;
	volatile long lastInput = 0;

	Deflater deflater = new Deflater(Deflater.BEST_SPEED);
	byte[] buf = new byte[8192];

	public ScreenServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super(instance, controller, in, out);
	}

	public void run()
	{
		Thread grabs = new Thread("ScreenServer grabs")
		{
			public void run()
			{
				grabLoop();
			}
		};
		grabs.setDaemon(true);
		grabs.start();

		try
		{
			while (!dead)
			{
				handle(in.read());
			}
		}
		catch (Exception e)
		{
			if (!dead)
			{
				instance.log("[ScreenServer] channel closed: " + e);
			}
		}
		die();
		instance.died();
	}

	void handle(Message m) throws IOException
	{
		int type = m.getType();
		synchronized (LOCK)
		{
			if (type == SCREEN_REQUEST)
			{
				spec = toSpec(m);
				pending = true;
			}
			else if (type == SCREEN_CONTINUOUS)
			{
				continuous = ((Boolean) m.get(0)).booleanValue();
				pending = true;
			}
			else if (type == SCREEN_RESEND)
			{
				clear = true;
				pending = true;
			}
			else if (type == SCREEN_FLUSH)
			{
				flushes.add(m.get(0));
				pending = true;
			}
			LOCK.notifyAll();
		}
	}

	/**
	 * Answers the flush requests that came before the pass just done (or before any request).
	 */
	void answerFlushes() throws IOException
	{
		for (int i = 0; i < flushes.size(); i++)
		{
			Message reply = new Message(SCREEN_FLUSH);
			reply.append(flushes.get(i));
			out.write(reply);
		}
		flushes.clear();
	}

	GrabSpec toSpec(Message m)
	{
		int x, y, w, h, enc, fil, comp, coldepth;
		if (m.length() == 3)
		{
			int a = ((Integer) m.get(0)).intValue();
			int b = ((Integer) m.get(1)).intValue();
			int c = ((Integer) m.get(2)).intValue();
			x = a >>> 16;
			y = a & 0xFFFF;
			w = b >>> 16;
			h = b & 0xFFFF;
			updelay = c & 0x3FFF;
			coldepth = (c >>> 14) & 0xFF;
			scal = 150 + ((c >>> 22) & 0x3);
			comp = 100 + ((c >>> 24) & 0x7);
			fil = 50 + ((c >>> 27) & 0x3);
			enc = c >>> 29;
		}
		else
		{
			x = ((Integer) m.get(0)).intValue();
			y = ((Integer) m.get(1)).intValue();
			w = ((Integer) m.get(2)).intValue();
			h = ((Integer) m.get(3)).intValue();
			enc = ((Integer) m.get(4)).intValue();
			fil = ((Integer) m.get(5)).intValue();
			comp = ((Integer) m.get(6)).intValue();
			scal = ((Integer) m.get(7)).intValue();
			coldepth = ((Integer) m.get(8)).intValue();
			updelay = ((Integer) m.get(9)).intValue();
		}
		updelay = Math.max(1, updelay);
		return new GrabSpec(x, y, w, h, enc, fil, comp, coldepth, System.currentTimeMillis(), null, useHardwareAcceleratedScreenGrab);
	}

	void grabLoop()
	{
		try
		{
			grabber = new ScreenChunkGrabber(this);
			while (!dead)
			{
				GrabSpec next;
				synchronized (LOCK)
				{
					while (!dead && (!pending || spec == null))
					{
						answerFlushes();
						LOCK.wait(continuous ? updelay : 1000);
						if (continuous)
						{
							pending = true;
						}
					}
					if (dead)
					{
						break;
					}
					pending = false;
					if (clear)
					{
						clear = false;
						grabber.clearScreen();
					}
					next = spec;
					next.useHardwareAcceleratedScreenGrabs = useHardwareAcceleratedScreenGrab;
				}
				next.lastKnownMousePos = pointer();
				grabber.processChanges(next, this);
				synchronized (LOCK)
				{
					answerFlushes();
				}
			}
		}
		catch (Throwable t)
		{
			if (!dead)
			{
				instance.log("[ScreenServer] grabbing stopped: " + t);
			}
		}
	}

	static Point pointer()
	{
		try
		{
			PointerInfo pi = MouseInfo.getPointerInfo();
			return pi == null ? null : pi.getLocation();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	int factor()
	{
		return scal == 151 ? 2 : scal == 152 ? 4 : 1;
	}

	public void beginProcessingPixels(GrabSpec spec) throws IOException
	{
		Dimension size = grabber.getScreenSize();
		size = new Dimension(size.width / factor(), size.height / factor());
		if (!size.equals(lastSize))
		{
			lastSize = size;
			Message m = new Message(SCREEN_SIZE);
			m.append(size.width);
			m.append(size.height);
			synchronized (LOCK)
			{
				out.write(m);
			}
		}
	}

	public void processPixels(GrabSpec spec, NonNativeLogicalArray device, LogicalArray previous, int x, int y, boolean immediate) throws IOException
	{
		int f = factor();
		int sx = x / f;
		int sy = y / f;
		int sw = (x + device.getWidth()) / f - sx;
		int sh = (y + device.getHeight()) / f - sy;
		if (sw <= 0 || sh <= 0)
		{
			return;
		}

		boolean colour = spec.enc != 5;
		int levels = spec.coldepth;
		ByteArrayOutputStream bout = new ByteArrayOutputStream(sw * sh * 3);
		for (int j = 0; j < sh; j++)
		{
			for (int i = 0; i < sw; i++)
			{
				int rgb = sample(device, sx * f - x + i * f, sy * f - y + j * f, f);
				int r = (rgb >> 16) & 0xFF;
				int g = (rgb >> 8) & 0xFF;
				int b = rgb & 0xFF;
				if (colour)
				{
					bout.write(cut(r, levels));
					bout.write(cut(g, levels));
					bout.write(cut(b, levels));
				}
				else
				{
					bout.write(cut((r * 30 + g * 59 + b * 11) / 100, levels));
				}
			}
		}

		Message m = new Message(SCREEN_CHUNK);
		m.append(sx);
		m.append(sy);
		m.append(sw);
		m.append(sh);
		m.append(colour ? 3 : 5);
		m.append(compress(bout.toByteArray()));
		synchronized (LOCK)
		{
			out.write(m);
		}
	}

	/**
	 * The mean of the f by f block at x,y (clipped to the chunk).
	 */
	static int sample(NonNativeLogicalArray a, int x, int y, int f)
	{
		if (f == 1)
		{
			return a.getXY(x, y);
		}
		int r = 0, g = 0, b = 0, n = 0;
		for (int j = y; j < y + f && j < a.getHeight(); j++)
		{
			for (int i = x; i < x + f && i < a.getWidth(); i++)
			{
				int rgb = a.getXY(i, j);
				r += (rgb >> 16) & 0xFF;
				g += (rgb >> 8) & 0xFF;
				b += rgb & 0xFF;
				n++;
			}
		}
		return n == 0 ? 0 : ((r / n) << 16) | ((g / n) << 8) | (b / n);
	}

	/**
	 * v cut to the nearest of the given number of levels, spread over 0..255.
	 */
	static int cut(int v, int levels)
	{
		if (levels >= 255 || levels < 2)
		{
			return v;
		}
		int q = (v * (levels - 1) + 127) / 255;
		return (q * 255) / (levels - 1);
	}

	byte[] compress(byte[] data)
	{
		deflater.reset();
		deflater.setInput(data);
		deflater.finish();
		ByteArrayOutputStream bout = new ByteArrayOutputStream(data.length / 4 + 16);
		while (!deflater.finished())
		{
			int n = deflater.deflate(buf);
			bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

	public void endProcessingPixels(GrabSpec spec) throws IOException
	{
		synchronized (LOCK)
		{
			out.write(new Message(SCREEN_PASS_END));
		}
		if (CentralDebugging.MSG_VERBOSE)
		{
			System.out.println("[ScreenServer] pass done");
		}
	}

	/**
	 * Called by the input server for every input it plays.
	 */
	public void inputHappened()
	{
		lastInput = System.currentTimeMillis();
	}

	public long mostRecentAffectiveInput()
	{
		return lastInput;
	}

	/**
	 * Maps a point of the technician's view (in screen pixels) onto the screens.
	 */
	public Point translate(int x, int y)
	{
		if (grabber == null)
		{
			return new Point(x, y);
		}
		return new Point(grabber.translateX(x), grabber.translateY(y));
	}

	public void die()
	{
		dead = true;
		synchronized (LOCK)
		{
			LOCK.notifyAll();
		}
	}

	public void cleanUp(boolean lastConnection)
	{
		if (grabber != null)
		{
			grabber.cleanUpForShutdown();
		}
	}

	public void setUseHardwareAcceleratedScreenGrab(boolean b)
	{
		useHardwareAcceleratedScreenGrab = b;
	}
}
