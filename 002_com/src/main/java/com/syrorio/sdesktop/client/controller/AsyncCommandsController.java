package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Command channel (10) of the technician's side: requests and their replies.
 */
public class AsyncCommandsController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;

	public AsyncCommandsController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super("AsyncCommandsController");
		setDaemon(true);
		this.controller = controller;
		this.gui = gui;
		this.in = in;
		this.out = out;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				in.read();
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Sends m; listener (may be null) gets the reply.
	 */
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m)
	{
	}

	public void sendAsyncRemoteCommand(Message m, String conversation)
	{
	}

	public void registerOngoingListener(CommandResponseListener listener, String conversation)
	{
	}

	public void deregisterListener(String conversation)
	{
	}
}
