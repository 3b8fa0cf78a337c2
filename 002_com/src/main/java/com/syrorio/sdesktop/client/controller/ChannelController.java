package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * What every channel of the technician's side holds: a daemon thread named after its class, the
 * session's controller and window, and the channel's reader and writer.
 */
public class ChannelController extends Thread
{
	ClientController controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;

	ChannelController(ClientController controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		setName(getClass().getSimpleName());
		setDaemon(true);
		this.controller = controller;
		this.gui = gui;
		this.in = in;
		this.out = out;
	}
}
