package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chat channel (3) of the customer's side.
 */
public class ChatServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	ServerUserInterface gui;
	String username;
	String hostname;

	public ChatServer(SDesktopServerInstance instance, SDesktopServerController controller, ServerUserInterface gui, InputStream in, OutputStream out, String username, String hostname)
	{
		super("ChatServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
		this.gui = gui;
		this.username = username;
		this.hostname = hostname;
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
	 * Sends a chat Message to the technician.
	 */
	public void broadcastMessage(Message m) throws IOException
	{
		out.write(m);
	}
}
