package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Port redirection channel (11) of the technician's side.
 */
public class PortRedirectController
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;
	PortRedirector redirector = new PortRedirector(this);

	public PortRedirectController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		this.controller = controller;
		this.gui = gui;
		this.in = in;
		this.out = out;
	}

	public PortRedirector getRedirector()
	{
		return redirector;
	}
}
