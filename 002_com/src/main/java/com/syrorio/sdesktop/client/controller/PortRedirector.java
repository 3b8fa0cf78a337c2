package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.PortRelay;
import com.syrorio.utils.message.Message;

import java.io.IOException;

/**
 * The port redirections of a session, each known by its UID.
 */
public class PortRedirector implements MSG
{
	PortRedirectController controller;
	PortRelay relay;

	public PortRedirector(PortRedirectController controller)
	{
		this.controller = controller;
		relay = new PortRelay(controller.out, true);
	}

	/**
	 * Connections to localport on this machine go to remotehost:remoteport as seen from the customer's machine.
	 */
	public void addRedirection(int localport, String remotehost, int remoteport, long UID)
	{
		try
		{
			relay.listen(UID, localport, remotehost, remoteport);
		}
		catch (IOException e)
		{
			controller.failed("local port " + localport + ": " + e.getMessage());
		}
	}

	/**
	 * Connections to localport on the customer's machine go to remotehost:remoteport as seen from this machine.
	 */
	public void addRemoteRedirection(int localport, String remotehost, int remoteport, long UID)
	{
		relay.setTarget(UID, remotehost, remoteport);

		Message m = new Message(PORT_LISTEN);
		m.append(Long.valueOf(UID));
		m.append(Integer.valueOf(localport));
		m.append(remotehost);
		m.append(Integer.valueOf(remoteport));
		try
		{
			controller.out.write(m);
		}
		catch (IOException e)
		{
			relay.removeTarget(UID);
			controller.failed(e.getMessage());
		}
	}

	public void removeRedirection(long UID)
	{
		relay.unlisten(UID);

		if (relay.removeTarget(UID))
		{
			Message m = new Message(PORT_UNLISTEN);
			m.append(Long.valueOf(UID));
			try
			{
				controller.out.write(m);
			}
			catch (IOException e)
			{}
		}
	}
}
