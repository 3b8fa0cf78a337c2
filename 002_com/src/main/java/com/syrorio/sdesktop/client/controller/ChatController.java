package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Chat channel (3) of the technician's side: shows the lines the customer's side sends (the
 * technician's own lines come back from there too). Controller.sendMessage writes the other way.
 */
public class ChatController extends ChannelController
{
	public ChatController(ClientController controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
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
				if (m.getType() == MSG.CHAT_TEXT)
				{
					String from = m.length() > 1 ? (String) m.get(1) : "";
					gui.addChatMessage(from, (String) m.get(0));
				}
				else if (m.getType() == MSG.CHAT_DISABLED)
				{
					gui.disableChat();
				}
			}
		}
		catch (Exception e)
		{}
	}
}
