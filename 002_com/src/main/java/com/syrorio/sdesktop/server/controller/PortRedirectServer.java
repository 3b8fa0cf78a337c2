package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Port redirection channel (11) of the customer's side.
 */
public class PortRedirectServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	ServerUserInterface gui;

	public PortRedirectServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super("PortRedirectServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
		this.gui = gui;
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

	/**
	 * Closes the redirections of the session.
	 * @param lastConnection true when no other technician is connected
	 */
	public void cleanup(boolean lastConnection)
	{
	}
}
