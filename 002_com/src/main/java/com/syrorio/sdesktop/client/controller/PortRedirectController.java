package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * Port redirection channel (11) of the technician's side. It reads the channel from the start.
 */
public class PortRedirectController extends ChannelController implements MSG
{
	PortRedirector redirector;

	public PortRedirectController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super(controller, gui, in, out);
		redirector = new PortRedirector(this);
		start();
	}

	public PortRedirector getRedirector()
	{
		return redirector;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Message m = in.read();

				if (m.getType() == PORT_ERROR)
				{
					redirector.relay.removeTarget(((Long) m.get(0)).longValue());
					failed(String.valueOf(m.get(1)));
				}
				else
				{
					redirector.relay.handle(m);
				}
			}
		}
		catch (Exception e)
		{}
		redirector.relay.closeAll();
	}

	void failed(String reason)
	{
		System.out.println("[PortRedirectController] Port redirection failed: " + reason);
		try
		{
			gui.setStatus("Port redirection failed: " + reason, null);
		}
		catch (Exception e)
		{}
	}
}
