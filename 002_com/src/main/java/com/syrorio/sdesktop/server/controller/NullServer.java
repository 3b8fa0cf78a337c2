package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a channel whose feature is off on the customer's side: reads and drops what comes.
 */
public class NullServer extends ChannelServer
{
	public NullServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super(instance, controller, in, out);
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

	public void send(Message m) throws IOException
	{
		out.write(m);
	}
}
