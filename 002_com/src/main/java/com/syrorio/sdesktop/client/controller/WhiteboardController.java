package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Whiteboard channel (4) of the technician's side.
 */
public class WhiteboardController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;

	public WhiteboardController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super("WhiteboardController");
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
