package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * What every channel of the customer's side holds: a daemon thread named after its class, the
 * session, its controller and the channel's reader and writer, running until die().
 */
public class ChannelServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;

	ChannelServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		setName(getClass().getSimpleName());
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
	}

	public void die()
	{
		dead = true;
	}
}
