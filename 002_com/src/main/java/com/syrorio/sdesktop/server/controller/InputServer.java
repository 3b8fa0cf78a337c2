package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input channel (0) of the customer's side: plays the technician's input on this machine.
 */
public class InputServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	ServerUserInterface gui;
	String connected_host;
	int connected_port;
	ScreenServer screenserver;

	public InputServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out, String connected_host, int connected_port)
	{
		super("InputServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
		this.gui = gui;
		this.connected_host = connected_host;
		this.connected_port = connected_port;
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

	public void setScreenServer(ScreenServer screenserver)
	{
		this.screenserver = screenserver;
	}

	public void doCAD()
	{
	}

	public void cleanUpMmove(boolean lastConnection)
	{
	}
}
