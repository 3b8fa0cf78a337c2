package com.syrorio.shelp.util;

import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.utils.StreamUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Picks the translation a window shows, in a box of the given size over the frame (on its glass
 * pane). The translations on offer are the files named *_translation.txt in the working folder;
 * the gateway installer stores the technician's there as default_translation.txt. With none the
 * built-in translation stays, one is taken as it is, and from several the box lets the user
 * choose. The translation taken becomes SimpleDesktop.DEFLANG, its bytes DEFLANG_SRC.
 */
public class GlassTranslationDialog
{
	private Object LOCK = new Object();
	private boolean complete = false;

	public GlassTranslationDialog(final JFrame frame, final int width, final int height)
	{
		final File[] files = new File(".").listFiles(new FilenameFilter()
		{
			public boolean accept(File dir, String name)
			{
				return name.endsWith("_translation.txt");
			}
		});
		if (files == null || files.length == 0)
		{
			setComplete();
		}
		else if (files.length == 1)
		{
			load(files[0]);
			setComplete();
		}
		else
		{
			Arrays.sort(files);
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					showChoice(frame, files, width, height);
				}
			});
		}
	}

	private void showChoice(final JFrame frame, final File[] files, int width, int height)
	{
		String[] names = new String[files.length];
		for (int i = 0; i < files.length; i++)
		{
			names[i] = files[i].getName();
		}
		final JList list = new JList(names);
		list.setSelectedIndex(0);
		JButton ok = new JButton(SimpleDesktop.DEFLANG.getString("CONTINUE"));

		JPanel box = new JPanel(new BorderLayout(5, 5));
		box.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(8, 8, 8, 8)));
		box.setPreferredSize(new Dimension(width, height));
		box.add(new JScrollPane(list), BorderLayout.CENTER);
		box.add(ok, BorderLayout.SOUTH);

		final JPanel glass = new JPanel(new GridBagLayout());
		glass.setOpaque(false);
		// swallows the clicks meant for the window underneath
		glass.addMouseListener(new MouseAdapter()
		{
		});
		glass.add(box);
		frame.setGlassPane(glass);
		glass.setVisible(true);

		ok.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				load(files[Math.max(0, list.getSelectedIndex())]);
				glass.setVisible(false);
				setComplete();
			}
		});
	}

	private static void load(File f)
	{
		try
		{
			InputStream in = new FileInputStream(f);
			byte[] data = StreamUtils.readAll(in);
			in.close();
			SimpleDesktop.DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(data));
			SimpleDesktop.DEFLANG_SRC = data;
		}
		catch (Exception e)
		{
			System.out.println("Unable to read translation " + f + ", keeping the built-in one - " + e);
		}
	}

	private void setComplete()
	{
		synchronized (LOCK)
		{
			complete = true;
			LOCK.notifyAll();
		}
	}

	/** Returns once a translation has been taken. */
	public void waitForCompletion()
	{
		synchronized (LOCK)
		{
			while (!complete)
			{
				try
				{
					LOCK.wait();
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		}
	}
}
