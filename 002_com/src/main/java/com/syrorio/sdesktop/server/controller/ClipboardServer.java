package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.utils.message.Message;

import java.awt.Robot;
import java.awt.datatransfer.Clipboard;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Clipboard channel (2) of the customer's side: takes the technician's text (and pastes it when
 * asked) and answers with this machine's clipboard.
 */
public class ClipboardServer extends ChannelServer
{
	/**
	 * The customer's clipboard; null means the system clipboard.
	 */
	public static Clipboard clipboard = null;


	public ClipboardServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super(instance, controller, in, out);
	}

	static Clipboard getClipboard()
	{
		return clipboard != null ? clipboard : ClipboardUtil.getSystemClipboard();
	}

	public void run()
	{
		try
		{
			while (!dead)
			{
				Message m = in.read();
				if (m.getType() == MSG.CLIPBOARD_TEXT)
				{
					ClipboardUtil.setText(getClipboard(), (String) m.get(0));
					if (m.length() > 1 && ((Boolean) m.get(1)).booleanValue())
					{
						paste();
					}
				}
				else if (m.getType() == MSG.CLIPBOARD_FETCH)
				{
					File[] files = ClipboardUtil.getFiles(getClipboard());
					Message r;
					if (files != null)
					{
						r = new Message(MSG.CLIPBOARD_FILES);
						ClipboardUtil.appendPaths(r, files);
					}
					else
					{
						r = new Message(MSG.CLIPBOARD_TEXT);
						r.append(ClipboardUtil.getText(getClipboard()));
					}
					out.write(r);
				}
				else if (m.getType() == MSG.CLIPBOARD_SAVE_REMOTE)
				{
					File[] files = ClipboardUtil.getFiles(getClipboard());
					Message r = new Message(MSG.CLIPBOARD_SAVE_REMOTE);
					r.append(m.get(0));
					r.append(files == null ? ClipboardUtil.getText(getClipboard()) : null);
					ClipboardUtil.appendPaths(r, files);
					out.write(r);
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Presses the paste keys (Ctrl-V, Cmd-V on a Mac) in the window that has the focus.
	 */
	static void paste()
	{
		try
		{
			int mod = System.getProperty("os.name").toLowerCase().startsWith("mac") ? KeyEvent.VK_META : KeyEvent.VK_CONTROL;
			Robot robot = new Robot();
			robot.keyPress(mod);
			robot.keyPress(KeyEvent.VK_V);
			robot.keyRelease(KeyEvent.VK_V);
			robot.keyRelease(mod);
		}
		catch (Exception e)
		{
			System.out.println("[ClipboardServer] could not paste: " + e);
		}
	}
}
