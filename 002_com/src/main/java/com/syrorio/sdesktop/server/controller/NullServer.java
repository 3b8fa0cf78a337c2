package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a channel whose feature is off on the customer's side: reads and drops what comes.
 */
public class NullServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;

	public NullServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		setName(getClass().getSimpleName());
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
				answer(in.read());
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Drops what came; a subclass may answer it.
	 */
	void answer(Message m) throws IOException
	{}

	public void die()
	{
		dead = true;
	}

	public void send(Message m) throws IOException
	{
		out.write(m);
	}
}
