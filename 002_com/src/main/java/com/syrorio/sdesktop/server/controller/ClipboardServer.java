package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clipboard channel (2) of the customer's side.
 */
public class ClipboardServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;

	public ClipboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super("ClipboardServer");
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
}
