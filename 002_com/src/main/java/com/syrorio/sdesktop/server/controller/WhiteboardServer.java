package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whiteboard channel (4) of the customer's side.
 */
public class WhiteboardServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	String username;

	public WhiteboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out, String username)
	{
		super("WhiteboardServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
		this.username = username;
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
	 * Sends a whiteboard Message to the technician.
	 */
	public void broadcastWhiteboard(Message m) throws IOException
	{
		out.write(m);
	}
}
