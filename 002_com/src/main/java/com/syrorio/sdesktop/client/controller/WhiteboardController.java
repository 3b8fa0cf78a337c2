package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.WhiteboardData;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Whiteboard channel (4) of the technician's side: shows the customer's whiteboard. The
 * technician's own goes out through Controller.sendWhiteboard.
 */
public class WhiteboardController extends ChannelController
{
	public WhiteboardController(ClientController controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super(controller, gui, in, out);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Message m = in.read();
				if (m.getType() == MSG.WHITEBOARD)
				{
					try
					{
						gui.setRemoteWhiteboard(WhiteboardData.fromMessage(m));
					}
					catch (Exception e)
					{
						System.out.println("[WhiteboardController] ignored a bad whiteboard: " + e);
					}
				}
			}
		}
		catch (Exception e)
		{}
	}
}
