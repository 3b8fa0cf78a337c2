package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.utils.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chat channel (3) of the customer's side: hands the technician's lines to the user interface
 * and echoes them back, so the technician's chat shows what arrived.
 */
public class ChatServer extends ChannelServer
{
	ServerUserInterface gui;
	String username;
	String hostname;

	public ChatServer(SDesktopServerInstance instance, SDesktopServerController controller, ServerUserInterface gui, InputStream in, OutputStream out, String username, String hostname)
	{
		super(instance, controller, in, out);
		this.gui = gui;
		this.username = username;
		this.hostname = hostname;
	}

	public void run()
	{
		try
		{
			while (!dead)
			{
				Message m = in.read();
				if (m.getType() == MSG.CHAT_TEXT)
				{
					String text = (String) m.get(0);
					gui.chatMessageReceived(instance, username, text);
					broadcastMessage(chatMessage(username, text));
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * A chat line for the technician, as ChatController reads it.
	 */
	public static Message chatMessage(String from, String text)
	{
		Message m = new Message(MSG.CHAT_TEXT);
		m.append(text);
		m.append(from);
		return m;
	}

	/**
	 * Sends a chat Message to the technician.
	 */
	public void broadcastMessage(Message m) throws IOException
	{
		out.write(m);
	}
}
