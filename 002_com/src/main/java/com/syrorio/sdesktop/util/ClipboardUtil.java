package com.syrorio.sdesktop.util;

import com.syrorio.utils.message.Message;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Text and file lists on a clipboard, for both ends of the session.
 */
public class ClipboardUtil
{
	public static Clipboard getSystemClipboard()
	{
		return Toolkit.getDefaultToolkit().getSystemClipboard();
	}

	/**
	 * The files on the clipboard, or null when it holds none.
	 */
	public static File[] getFiles(Clipboard clip)
	{
		try
		{
			Transferable t = clip.getContents(null);
			if (t != null && t.isDataFlavorSupported(DataFlavor.javaFileListFlavor))
			{
				List files = (List) t.getTransferData(DataFlavor.javaFileListFlavor);
				if (files.size() > 0)
				{
					return (File[]) files.toArray(new File[files.size()]);
				}
			}
		}
		catch (Exception e)
		{}
		return null;
	}

	/**
	 * The text on the clipboard, or null when it holds none.
	 */
	public static String getText(Clipboard clip)
	{
		try
		{
			Transferable t = clip.getContents(null);
			if (t != null && t.isDataFlavorSupported(DataFlavor.stringFlavor))
			{
				return (String) t.getTransferData(DataFlavor.stringFlavor);
			}
		}
		catch (Exception e)
		{}
		return null;
	}

	/**
	 * Appends the files' absolute paths to the Message.
	 */
	public static void appendPaths(Message m, File[] files)
	{
		for (int i = 0; files != null && i < files.length; i++)
		{
			m.append(files[i].getAbsolutePath());
		}
	}

	/**
	 * The paths the Message carries from value from on.
	 */
	public static String[] paths(Message m, int from)
	{
		String[] s = new String[Math.max(0, m.length() - from)];
		for (int i = 0; i < s.length; i++)
		{
			s[i] = (String) m.get(from + i);
		}
		return s;
	}

	public static void setText(Clipboard clip, String text)
	{
		StringSelection sel = new StringSelection(text);
		clip.setContents(sel, sel);
	}

	/**
	 * Puts the given files that exist on the clipboard; false when none exists.
	 */
	public static boolean setFiles(Clipboard clip, String[] paths)
	{
		ArrayList files = new ArrayList();
		for (int i = 0; paths != null && i < paths.length; i++)
		{
			File f = new File(paths[i]);
			if (f.exists())
			{
				files.add(f);
			}
		}
		if (files.size() == 0)
		{
			return false;
		}
		FileSelection sel = new FileSelection(files);
		clip.setContents(sel, sel);
		return true;
	}

	static class FileSelection implements Transferable, ClipboardOwner
	{
		List files;

		FileSelection(List files)
		{
			this.files = files;
		}

		public DataFlavor[] getTransferDataFlavors()
		{
			return new DataFlavor[] {DataFlavor.javaFileListFlavor, DataFlavor.stringFlavor};
		}

		public boolean isDataFlavorSupported(DataFlavor flavor)
		{
			return Arrays.asList(getTransferDataFlavors()).contains(flavor);
		}

		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
		{
			if (flavor.equals(DataFlavor.javaFileListFlavor))
			{
				return files;
			}
			if (flavor.equals(DataFlavor.stringFlavor))
			{
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < files.size(); i++)
				{
					sb.append(i == 0 ? "" : "\n").append(((File) files.get(i)).getAbsolutePath());
				}
				return sb.toString();
			}
			throw new UnsupportedFlavorException(flavor);
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents)
		{}
	}
}
