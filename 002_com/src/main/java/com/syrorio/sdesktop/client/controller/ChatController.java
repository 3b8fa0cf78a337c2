package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Chat channel (3) of the technician's side.
 */
public class ChatController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;

	public ChatController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super("ChatController");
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
}
