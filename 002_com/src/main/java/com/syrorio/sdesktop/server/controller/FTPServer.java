package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * File transfer channels (5 to 9) of the customer's side: the browser channel and four transfer channels.
 */
public class FTPServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;
	MessageReader in2, in3, in4, in5;
	MessageWriter out2, out3, out4, out5;
	InputServer inputserver;

	public FTPServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out,
	                 InputStream in2, OutputStream out2, InputStream in3, OutputStream out3,
	                 InputStream in4, OutputStream out4, InputStream in5, OutputStream out5, InputServer inputserver)
	{
		super("FTPServer");
		setDaemon(true);
		this.instance = instance;
		this.controller = controller;
		this.in = new MessageReader(in);
		this.out = new MessageWriter(out);
		this.in2 = new MessageReader(in2);
		this.out2 = new MessageWriter(out2);
		this.in3 = new MessageReader(in3);
		this.out3 = new MessageWriter(out3);
		this.in4 = new MessageReader(in4);
		this.out4 = new MessageWriter(out4);
		this.in5 = new MessageReader(in5);
		this.out5 = new MessageWriter(out5);
		this.inputserver = inputserver;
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
