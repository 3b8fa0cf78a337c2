package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * Clipboard channel (2) of the technician's side. Text travels on this channel; files on the
 * clipboard travel through the file transfer channels and are put on the clipboard at the other
 * end.
 */
public class ClipboardController extends ChannelController
{
	/**
	 * The technician's clipboard; null means the system clipboard.
	 */
	public static Clipboard clipboard = null;

	volatile Object ignored = null;

	public ClipboardController(ClientController controller, ClientUserInterface gui, MessageReader in, MessageWriter out)
	{
		super(controller, gui, in, out);
	}

	static Clipboard getClipboard()
	{
		return clipboard != null ? clipboard : ClipboardUtil.getSystemClipboard();
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Message m = in.read();
				try
				{
					received(m);
				}
				catch (Exception e)
				{
					gui.setStatus("Could not use the remote clipboard: " + e.getMessage(), null);
				}
			}
		}
		catch (Exception e)
		{}
	}

	void received(Message m) throws IOException
	{
		if (m.getType() == MSG.CLIPBOARD_TEXT)
		{
			String text = (String) m.get(0);
			if (text == null)
			{
				gui.setStatus("The remote clipboard is empty", null);
				return;
			}
			ClipboardUtil.setText(getClipboard(), text);
			ignoreCurrentClipboard();
			gui.setStatus("Fetched the remote clipboard", null);
		}
		else if (m.getType() == MSG.CLIPBOARD_FILES)
		{
			// fetch into a new local folder, then put the copies on the clipboard
			String[] remote = ClipboardUtil.paths(m, 0);
			File dir = Files.createTempDirectory("clipboard").toFile();
			String[] local = new String[remote.length];
			for (int i = 0; i < remote.length; i++)
			{
				local[i] = new File(dir, new File(remote[i]).getName()).getAbsolutePath();
			}
			for (int i = 0; i < remote.length; i++)
			{
				File r = new File(remote[i]);
				controller.addGetThenClipRequest(0, dir.getAbsolutePath(), r.getParent(), r.getName(),
						i == remote.length - 1 ? local : null);
			}
			gui.setStatus("Fetching " + remote.length + " files from the remote clipboard", null);
		}
		else if (m.getType() == MSG.CLIPBOARD_SAVE_REMOTE)
		{
			File dir = new File((String) m.get(0));
			String text = (String) m.get(1);
			if (text != null)
			{
				FileOutputStream fout = new FileOutputStream(new File(dir, "clipboard.txt"));
				try
				{
					fout.write(text.getBytes("UTF-8"));
				}
				finally
				{
					fout.close();
				}
			}
			String[] remote = ClipboardUtil.paths(m, 2);
			for (int i = 0; i < remote.length; i++)
			{
				File r = new File(remote[i]);
				controller.addGetRequest(0, dir.getAbsolutePath(), r.getParent(), r.getName());
			}
			gui.setStatus("Saving the remote clipboard to " + dir, null);
		}
	}

	Object currentClipboard()
	{
		File[] files = ClipboardUtil.getFiles(getClipboard());
		if (files != null)
		{
			return Arrays.asList(files);
		}
		return ClipboardUtil.getText(getClipboard());
	}

	/**
	 * What is on the clipboard now will not be sent.
	 */
	public void ignoreCurrentClipboard()
	{
		ignored = currentClipboard();
	}

	public boolean sendClipboardAndPaste()
	{
		return send(true);
	}

	public boolean sendClipboard()
	{
		return send(false);
	}

	boolean send(final boolean paste)
	{
		Object content = currentClipboard();
		if (content == null || content.equals(ignored))
		{
			return false;
		}
		if (content instanceof List)
		{
			final List files = (List) content;
			new Thread("ClipboardFileSend")
			{
				public void run()
				{
					sendFiles(files, paste);
				}
			}.start();
			return true;
		}
		Message m = new Message(MSG.CLIPBOARD_TEXT);
		m.append(content);
		m.append(paste);
		try
		{
			out.write(m);
		}
		catch (IOException e)
		{
			return false;
		}
		gui.setStatus("Sent the clipboard", null);
		return true;
	}

	public void sendFilesAndPaste(List files)
	{
		sendFiles(files, true);
	}

	/**
	 * Puts the files into the remote temporary folder, in order; the last one puts them all on
	 * the remote clipboard, and pastes them when asked.
	 */
	void sendFiles(List files, boolean paste)
	{
		String dir = controller.getRemoteTempDir();
		String sep = controller.getRemoteSeparator();
		String[] remote = new String[files.size()];
		for (int i = 0; i < remote.length; i++)
		{
			remote[i] = dir + (dir.endsWith(sep) ? "" : sep) + ((File) files.get(i)).getName();
		}
		for (int i = 0; i < remote.length; i++)
		{
			File f = (File) files.get(i);
			String[] clip = i == remote.length - 1 ? remote : null;
			if (paste)
			{
				controller.addPutThenPasteRequest(0, f.getParent(), dir, f.getName(), clip);
			}
			else
			{
				controller.addPutThenClipRequest(0, f.getParent(), dir, f.getName(), clip);
			}
		}
		gui.setStatus("Sending " + remote.length + " files to the remote clipboard", null);
	}

	public void fetchClipboard()
	{
		try
		{
			out.write(new Message(MSG.CLIPBOARD_FETCH));
		}
		catch (IOException e)
		{}
	}
}
