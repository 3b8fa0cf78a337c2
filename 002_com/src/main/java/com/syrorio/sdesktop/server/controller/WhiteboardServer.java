package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.WhiteboardData;
import com.syrorio.utils.message.Message;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Whiteboard channel (4) of the customer's side: keeps the technician's whiteboard on the
 * connection and shows it.
 */
public class WhiteboardServer extends ChannelServer
{
	String username;

	public WhiteboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out, String username)
	{
		super(instance, controller, in, out);
		this.username = username;
	}

	public void run()
	{
		try
		{
			while (!dead)
			{
				Message m = in.read();
				if (m.getType() == MSG.WHITEBOARD)
				{
					BufferedImage img;
					try
					{
						img = WhiteboardData.fromMessage(m);
					}
					catch (IOException e)
					{
						instance.log("[WhiteboardServer] ignored a bad whiteboard from " + username + ": " + e);
						continue;
					}
					instance.setWhiteboard(img);
					instance.gui.whiteboardReceived(instance, img);
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Sends a whiteboard Message (as the technician's Controller writes it) to the technician.
	 */
	public void broadcastWhiteboard(Message m) throws IOException
	{
		out.write(m);
	}
}
