package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.util.PortRelay;
import com.syrorio.utils.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Port redirection channel (11) of the customer's side: connects to where the technician's
 * redirected connections go, and listens on the ports the technician asks for.
 */
public class PortRedirectServer extends ChannelServer implements MSG
{
	ServerUserInterface gui;
	PortRelay relay;

	public PortRedirectServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super(instance, controller, in, out);
		this.gui = gui;
		relay = new PortRelay(this.out, false);
	}

	public void run()
	{
		try
		{
			while (!dead)
			{
				Message m = in.read();

				if (m.getType() == PORT_LISTEN)
				{
					long UID = ((Long) m.get(0)).longValue();
					int localport = ((Integer) m.get(1)).intValue();
					String host = (String) m.get(2);
					int port = ((Integer) m.get(3)).intValue();
					try
					{
						relay.listen(UID, localport, host, port);
						log("technician redirects local port " + localport + " to " + host + ":" + port + " on the technician's side");
					}
					catch (IOException e)
					{
						Message r = new Message(PORT_ERROR);
						r.append(Long.valueOf(UID));
						r.append("port " + localport + " on the customer's machine: " + e.getMessage());
						out.write(r);
					}
				}
				else if (m.getType() == PORT_UNLISTEN)
				{
					relay.unlisten(((Long) m.get(0)).longValue());
				}
				else if (m.getType() == PORT_OPEN)
				{
					log("technician connects to " + m.get(1) + ":" + m.get(2));
					relay.handle(m);
				}
				else
				{
					relay.handle(m);
				}
			}
		}
		catch (Exception e)
		{}
		relay.closeAll();
	}

	void log(String message)
	{
		try
		{
			gui.printToConnectionLog(instance, System.currentTimeMillis(), message);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Closes the redirections of the session.
	 * @param lastConnection true when no other technician is connected
	 */
	public void cleanup(boolean lastConnection)
	{
		relay.closeAll();
	}
}
