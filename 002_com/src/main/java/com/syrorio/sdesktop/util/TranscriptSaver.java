package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.util.GlassOptionPane;
import com.syrorio.utils.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.text.Document;

/**
 * Saves the chat of a session as a text file (UTF-8) that the technician picks.
 */
public class TranscriptSaver
{
	public static void saveTranscript(JFrame frame, Document chat)
	{
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText(SimpleDesktop.DEFLANG.getString("SAVE"));
		File file = GlassOptionPane.showFileChooser(frame, SimpleDesktop.DEFLANG.getString("SAVE_CHAT_TRANSCRIPT"), fc);
		if (file == null)
		{
			return;
		}
		if (!file.getName().toLowerCase().endsWith(".txt"))
		{
			file = new File(file.getPath() + ".txt");
		}
		if (file.exists())
		{
			if (!GlassOptionPane.showConfirmDialog(frame, SimpleDesktop.DEFLANG.getString("OVERWRITE_MSG"),
					SimpleDesktop.DEFLANG.getString("OVERWRITE_TITLE"), ImageLoader.getImageIcon("images/48/general/warning.png")))
			{
				return;
			}
		}
		try
		{
			FileOutputStream fout = new FileOutputStream(file);
			try
			{
				fout.write(chat.getText(0, chat.getLength()).getBytes("UTF-8"));
			}
			finally
			{
				fout.close();
			}
		}
		catch (Exception e)
		{
			GlassOptionPane.showErrorDialog(frame, e.getMessage(), SimpleDesktop.DEFLANG.getString("SAVE_CHAT_TRANSCRIPT"),
					ImageLoader.getImageIcon("images/48/general/error.png"));
		}
	}
}
