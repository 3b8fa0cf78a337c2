package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.util.FileEntry;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * File transfer mode: this machine's folder on the left, the customer's on the right, with
 * buttons to send and fetch the selected files. Double-clicking a folder opens it.
 */
public class FileTransferPanel extends JPanel implements ActionListener
{
	static final String UP = "..";

	ClientController controller;
	JTextField localPath = new JTextField(new File(System.getProperty("user.home")).getAbsolutePath());
	JTextField remotePath = new JTextField();
	DefaultListModel localModel = new DefaultListModel();
	DefaultListModel remoteModel = new DefaultListModel();
	JList localList = new JList(localModel);
	JList remoteList = new JList(remoteModel);
	JButton send = new JButton(SimpleDesktop.DEFLANG.getString("UPLOAD") + " >>");
	JButton fetch = new JButton("<< " + SimpleDesktop.DEFLANG.getString("DOWNLOAD"));
	JButton refresh = new JButton(SimpleDesktop.DEFLANG.getString("REFRESH"));
	JLabel progress = new JLabel(" ");
	int nextID = 1;

	public FileTransferPanel(ClientController controller)
	{
		super(new BorderLayout());
		this.controller = controller;

		JPanel lists = new JPanel(new GridLayout(1, 2, 6, 0));
		lists.add(side(SimpleDesktop.DEFLANG.getString("LOCAL_FILES"), localPath, localList));
		lists.add(side(SimpleDesktop.DEFLANG.getString("REMOTE_FILES"), remotePath, remoteList));
		add(lists, BorderLayout.CENTER);

		JPanel buttons = new JPanel();
		buttons.add(send);
		buttons.add(fetch);
		buttons.add(refresh);
		buttons.add(progress);
		add(buttons, BorderLayout.SOUTH);

		send.addActionListener(this);
		fetch.addActionListener(this);
		refresh.addActionListener(this);
		localPath.addActionListener(this);
		remotePath.addActionListener(this);
		localList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2 && localList.getSelectedValue() != null)
				{
					String name = localList.getSelectedValue().toString();
					File dir = name.equals(UP) ? new File(localPath.getText()).getAbsoluteFile().getParentFile() : new File(localPath.getText(), name);
					if (dir != null && dir.isDirectory())
					{
						localPath.setText(dir.getAbsolutePath());
						listLocal();
					}
				}
			}
		});
		remoteList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				Object o = remoteList.getSelectedValue();
				if (e.getClickCount() == 2 && o != null)
				{
					openRemote(o);
				}
			}
		});
		listLocal();
	}

	static JPanel side(String title, JTextField path, JList list)
	{
		JPanel p = new JPanel(new BorderLayout());
		p.add(new JLabel(title), BorderLayout.NORTH);
		JPanel inner = new JPanel(new BorderLayout());
		inner.add(path, BorderLayout.NORTH);
		inner.add(new JScrollPane(list), BorderLayout.CENTER);
		p.add(inner, BorderLayout.CENTER);
		return p;
	}

	void listLocal()
	{
		localModel.clear();
		localModel.addElement(UP);
		File[] files = new File(localPath.getText()).listFiles();
		if (files == null)
		{
			return;
		}
		Arrays.sort(files);
		for (int i = 0; i < files.length; i++)
		{
			localModel.addElement(files[i].getName() + (files[i].isDirectory() ? File.separator : ""));
		}
	}

	/**
	 * Lists the remote folder, starting at the customer's first volume; off the Swing thread.
	 */
	public void listRemote()
	{
		new Thread("Remote folder listing")
		{
			public void run()
			{
				if (remotePath.getText().length() == 0)
				{
					String[] vols = controller.getRemoteVolumes();
					remotePath.setText(vols.length > 0 ? vols[0] : controller.getRemoteSeparator());
				}
				final FileEntry[] entries = controller.getRemoteDir(remotePath.getText());
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						remoteModel.clear();
						remoteModel.addElement(UP);
						for (int i = 0; i < entries.length; i++)
						{
							remoteModel.addElement(entries[i]);
						}
					}
				});
			}
		}.start();
	}

	void openRemote(Object o)
	{
		String sep = controller.getRemoteSeparator();
		String path = remotePath.getText();
		if (o.equals(UP))
		{
			String trimmed = path.endsWith(sep) ? path.substring(0, path.length() - sep.length()) : path;
			int i = trimmed.lastIndexOf(sep);
			if (i == -1)
			{
				return;
			}
			path = trimmed.substring(0, i + sep.length());
		}
		else if (((FileEntry) o).directory)
		{
			path = (path.endsWith(sep) ? path : path + sep) + ((FileEntry) o).name;
		}
		else
		{
			return;
		}
		remotePath.setText(path);
		listRemote();
	}

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == send)
		{
			Object[] sel = localList.getSelectedValues();
			for (int i = 0; i < sel.length; i++)
			{
				if (!sel[i].equals(UP) && new File(localPath.getText(), sel[i].toString()).isFile())
				{
					controller.addPutRequest(nextID++, localPath.getText(), remotePath.getText(), sel[i].toString());
				}
			}
		}
		else if (src == fetch)
		{
			Object[] sel = remoteList.getSelectedValues();
			for (int i = 0; i < sel.length; i++)
			{
				if (sel[i] instanceof FileEntry && !((FileEntry) sel[i]).directory)
				{
					controller.addGetRequest(nextID++, localPath.getText(), remotePath.getText(), ((FileEntry) sel[i]).name);
				}
			}
		}
		else
		{
			listLocal();
			listRemote();
		}
	}

	public void setProgress(int ID, long done, long total)
	{
		progress.setText("#" + ID + ": " + (total > 0 ? done * 100 / total : 0) + "%");
	}

	public void finished(int ID, boolean ok, String message)
	{
		progress.setText("#" + ID + ": " + (ok ? SimpleDesktop.DEFLANG.getString("DONE") : message));
		listLocal();
		listRemote();
	}
}
