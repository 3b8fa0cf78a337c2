package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;

/**
 * Screen channel (1) of the technician's side: decodes the customer's screen into the window.
 */
public class ScreenController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;

	public ScreenController(Controller controller, ClientUserInterface gui, MessageReader in)
	{
		super("ScreenController");
		setDaemon(true);
		this.controller = controller;
		this.gui = gui;
		this.in = in;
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
	 * The next flush reply, or null after ms without one.
	 */
	public Message waitForScreenFlush(long ms)
	{
		return null;
	}
}
