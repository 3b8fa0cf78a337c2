package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Command channel (10) of the customer's side.
 */
public class AsyncServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	ServerUserInterface gui;
	boolean mmoveRequiredButFailed;

	public AsyncServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out, boolean mmoveRequiredButFailed)
	{
		super("AsyncServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
		this.gui = gui;
		this.mmoveRequiredButFailed = mmoveRequiredButFailed;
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
	 * Puts back what the session's commands changed on this machine.
	 * @param lastConnection true when no other technician is connected
	 */
	public void restoreSettings(boolean lastConnection)
	{
	}

	public void stopTechnicianReconnects()
	{
	}
}
