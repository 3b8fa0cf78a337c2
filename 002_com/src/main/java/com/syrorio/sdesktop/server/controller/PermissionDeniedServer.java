package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a file transfer channel when file transfer is off on the customer's side: answers each
 * request as refused, in the form every file transfer answer has (the request's type, its id,
 * false, the reason).
 */
public class PermissionDeniedServer extends Thread
{
	SDesktopServerInstance instance;
	SDesktopServerController controller;
	MessageReader in;
	MessageWriter out;
	volatile boolean dead = false;

	public PermissionDeniedServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super("PermissionDeniedServer");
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
				Message m = in.read();

				Message r = new Message(m.getType());
				r.append(m.length() > 0 ? m.get(0) : null);
				r.append(Boolean.FALSE);
				r.append("File transfer is not allowed on the remote computer");
				out.write(r);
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
