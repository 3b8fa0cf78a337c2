package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Screen channel (1) of the customer's side: grabs the screen and sends its changed chunks.
 */
public class ScreenServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	boolean useHardwareAcceleratedScreenGrab = false;

	public ScreenServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super("ScreenServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
	}

	public void run()
	{
		try
		{
			while (!dead)
			{
				in.read();
			}
		}
		catch (Exception e)
		{}
	}

	public void die()
	{
		dead = true;
	}

	public void cleanUp(boolean lastConnection)
	{
	}

	public void setUseHardwareAcceleratedScreenGrab(boolean b)
	{
		useHardwareAcceleratedScreenGrab = b;
	}
}
