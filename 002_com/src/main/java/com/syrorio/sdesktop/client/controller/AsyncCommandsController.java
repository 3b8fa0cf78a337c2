package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.util.Hashtable;

/**
 * Command channel (10) of the technician's side: requests and their replies. Each request carries
 * its conversation name as its last value; the customer's side puts it last in each reply, and
 * the reply goes to the listener of that conversation.
 */
public class AsyncCommandsController extends ChannelController implements MSG
{
	Hashtable listeners = new Hashtable();
	Hashtable ongoing = new Hashtable();
	long conversations = 0;

	public AsyncCommandsController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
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

				if (m.length() == 0 || !(m.get(m.length() - 1) instanceof String))
				{
					notice(m);
					continue;
				}

				String conversation = (String) m.pop();
				CommandResponseListener listener;
				synchronized (listeners)
				{
					listener = (CommandResponseListener) ongoing.get(conversation);
					if (listener == null)
					{
						listener = (CommandResponseListener) listeners.remove(conversation);
					}
				}

				if (listener != null)
				{
					new ResponseThread(listener, m).start();
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * A message the customer's side sends of itself.
	 */
	void notice(Message m)
	{
		if (m.getType() == CMD_DISABLED)
		{
			System.out.println("[AsyncCommandsController] The remote side takes no commands");
		}
		else if (m.getType() == CMD_STOP_RECONNECTS)
		{
			System.out.println("[AsyncCommandsController] The remote side ended the session");
			gui.disableReconnect();
		}
	}

	/**
	 * A listener may show a dialog and wait for the technician, so each reply is given on its own
	 * thread and the channel is read on.
	 */
	static class ResponseThread extends Thread
	{
		CommandResponseListener listener;
		Message m;

		ResponseThread(CommandResponseListener listener, Message m)
		{
			super("AsyncCommandResponse");
			setDaemon(true);
			this.listener = listener;
			this.m = m;
		}

		public void run()
		{
			try
			{
				listener.response(m);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}

	/**
	 * Sends m; listener (may be null) gets the reply.
	 */
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m)
	{
		String conversation;
		synchronized (listeners)
		{
			conversation = "c" + (++conversations);
			if (listener != null)
			{
				listeners.put(conversation, listener);
			}
		}
		sendAsyncRemoteCommand(m, conversation);
	}

	public void sendAsyncRemoteCommand(Message m, String conversation)
	{
		m.append(conversation);
		try
		{
			out.write(m);
		}
		catch (Exception e)
		{
			System.out.println("[AsyncCommandsController] Unable to send command " + Integer.toHexString(m.getType()) + ": " + e);
			synchronized (listeners)
			{
				listeners.remove(conversation);
			}
		}
		finally
		{
			m.pop();
		}
	}

	/**
	 * listener gets every reply of the conversation until deregisterListener.
	 */
	public void registerOngoingListener(CommandResponseListener listener, String conversation)
	{
		synchronized (listeners)
		{
			ongoing.put(conversation, listener);
		}
	}

	public void deregisterListener(String conversation)
	{
		synchronized (listeners)
		{
			ongoing.remove(conversation);
			listeners.remove(conversation);
		}
	}
}
