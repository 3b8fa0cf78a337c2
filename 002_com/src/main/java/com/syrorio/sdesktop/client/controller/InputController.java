package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;

/**
 * Input channel (0) of the technician's side: reads what the customer's side answers to input,
 * the INPUT_SYNC numbers it has played up to, or that it takes no input at all.
 */
public class InputController extends ChannelController implements MSG
{
	int lastSync = -1;
	long lastSyncTime = System.currentTimeMillis();

	public InputController(Controller controller, ClientUserInterface gui, MessageReader in)
	{
		super(controller, gui, in, null);
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Message m = in.read();
				if (m.getType() == INPUT_SYNC)
				{
					synchronized (this)
					{
						lastSync = ((Integer) m.get(0)).intValue();
						lastSyncTime = System.currentTimeMillis();
						notifyAll();
					}
				}
				else if (m.getType() == INPUT_DISABLED)
				{
					gui.disableDesktop();
				}
			}
		}
		catch (Exception e)
		{
			System.out.println("[InputController] input channel closed: " + e);
		}
	}

	/**
	 * Sent along with a mouse button or wheel event: for which 0, the ms from the last sync the
	 * customer's side played to t; for which 1, that sync's number (-1 before any).
	 */
	public synchronized int getSyncOffset(long t, int which)
	{
		if (which == 0)
		{
			return (int) (t - lastSyncTime);
		}
		return lastSync;
	}
}
