package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.MessageReader;

/**
 * Input channel (0) of the technician's side: reads what the customer's side answers to input.
 */
public class InputController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;

	public InputController(Controller controller, ClientUserInterface gui, MessageReader in)
	{
		super("InputController");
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
	 * A number sent along with a mouse button or wheel event.
	 */
	public int getSyncOffset(long t, int which)
	{
		return 0;
	}
}
