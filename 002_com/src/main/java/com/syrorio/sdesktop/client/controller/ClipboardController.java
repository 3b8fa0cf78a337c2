package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.util.List;

/**
 * Clipboard channel (2) of the technician's side.
 */
public class ClipboardController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;

	public ClipboardController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super("ClipboardController");
		setDaemon(true);
		this.controller = controller;
		this.gui = gui;
		this.in = in;
		this.out = out;
	}

	public void run()
	{
		try
		{
			while (true)
			{
				in.read();
			}
		}
		catch (Exception e)
		{}
	}

	public void ignoreCurrentClipboard()
	{
	}

	public boolean sendClipboardAndPaste()
	{
		return false;
	}

	public void sendFilesAndPaste(List files)
	{
	}

	public boolean sendClipboard()
	{
		return false;
	}

	public void fetchClipboard()
	{
	}
}
