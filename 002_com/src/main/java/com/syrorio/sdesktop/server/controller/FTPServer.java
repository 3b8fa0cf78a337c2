package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FileTree;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File transfer channels (5 to 9) of the customer's side: the browser channel and four transfer
 * channels, each serving FTPController's requests on this machine's files.
 */
public class FTPServer extends ChannelServer implements MSG
{
	static final int CHUNK = 32 * 1024;

	MessageReader in2, in3, in4, in5;
	MessageWriter out2, out3, out4, out5;
	InputServer inputserver;
	File tempdir = null;

	public FTPServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out,
	                 InputStream in2, OutputStream out2, InputStream in3, OutputStream out3,
	                 InputStream in4, OutputStream out4, InputStream in5, OutputStream out5, InputServer inputserver)
	{
		super(instance, controller, in, out);
		this.in2 = new MessageReader(in2);
		this.out2 = new MessageWriter(out2);
		this.in3 = new MessageReader(in3);
		this.out3 = new MessageWriter(out3);
		this.in4 = new MessageReader(in4);
		this.out4 = new MessageWriter(out4);
		this.in5 = new MessageReader(in5);
		this.out5 = new MessageWriter(out5);
		this.inputserver = inputserver;
	}

	public void run()
	{
		new TransferServer(in2, out2).start();
		new TransferServer(in3, out3).start();
		new TransferServer(in4, out4).start();
		new TransferServer(in5, out5).start();
		try
		{
			while (!dead)
			{
				Message m = in.read();
				Message a;
				try
				{
					a = browse(m);
				}
				catch (Exception e)
				{
					a = answer(m, false);
					a.append(e instanceof IOException ? e.getMessage() : e.toString());
				}
				out.write(a);
			}
		}
		catch (Exception e)
		{}
	}

	static Message answer(Message request, boolean ok)
	{
		Message a = new Message(request.getType());
		a.append(request.get(0));
		a.append(ok);
		return a;
	}

	Message browse(Message m) throws IOException
	{
		Message a = answer(m, true);
		switch (m.getType())
		{
			case FTP_LIST:
				File dir = new File((String) m.get(1));
				File[] files = dir.listFiles();
				if (files == null)
				{
					throw new IOException("Cannot read the folder " + dir);
				}
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++)
				{
					Message e = new Message();
					e.append(files[i].getName());
					e.append(files[i].isDirectory());
					e.append(files[i].length());
					e.append(files[i].lastModified());
					a.append(e);
				}
				break;
			case FTP_VOLUMES:
				File[] roots = File.listRoots();
				for (int i = 0; i < roots.length; i++)
				{
					a.append(roots[i].getPath());
				}
				break;
			case FTP_SEPARATOR:
				a.append(File.separator);
				break;
			case FTP_TEMP_DIR:
				synchronized (this)
				{
					if (tempdir == null)
					{
						tempdir = Files.createTempDirectory("transfer").toFile();
					}
				}
				a.append(tempdir.getAbsolutePath());
				break;
			case FTP_CLIPBOARD_FILES:
				ClipboardUtil.appendPaths(a, ClipboardUtil.getFiles(ClipboardServer.getClipboard()));
				break;
			case FTP_NEW_FOLDER:
				File folder = new File((String) m.get(1), (String) m.get(2));
				if (!folder.mkdir())
				{
					throw new IOException("Cannot create the folder " + folder);
				}
				break;
			case FTP_RENAME:
				File from = new File((String) m.get(1), (String) m.get(2));
				if (!from.renameTo(new File((String) m.get(1), (String) m.get(3))))
				{
					throw new IOException("Cannot rename " + from);
				}
				break;
			case FTP_DELETE:
				File f = new File((String) m.get(1), (String) m.get(2));
				if (!FileTree.delete(f))
				{
					throw new IOException("Cannot delete " + f);
				}
				break;
			default:
				throw new IOException("Unknown request " + m.getType());
		}
		return a;
	}

	/**
	 * One transfer channel: takes the technician's puts and serves its gets.
	 */
	class TransferServer extends Thread
	{
		MessageReader in;
		MessageWriter out;

		boolean put_open = false;
		int put_id;
		File put_dir;
		String[] put_clip;
		boolean put_paste;
		String put_error;
		File file;
		OutputStream fout;

		GetSender sender = null;

		TransferServer(MessageReader in, MessageWriter out)
		{
			super("FTPServer transfer");
			setDaemon(true);
			this.in = in;
			this.out = out;
		}

		public void run()
		{
			try
			{
				while (!dead)
				{
					Message m = in.read();
					int id = ((Integer) m.get(0)).intValue();
					switch (m.getType())
					{
						case FTP_PUT:
							closeFile();
							put_open = true;
							put_id = id;
							put_dir = new File((String) m.get(1));
							put_paste = ((Boolean) m.get(2)).booleanValue();
							put_clip = ClipboardUtil.paths(m, 3);
							put_error = put_dir.isDirectory() ? null : "No such folder: " + put_dir;
							Message a = answer(m, put_error == null);
							if (put_error != null)
							{
								a.append(put_error);
								put_open = false;
							}
							out.write(a);
							break;
						case FTP_PUT_FILE:
							if (put_open && id == put_id && put_error == null)
							{
								openFile((String) m.get(1), ((Boolean) m.get(2)).booleanValue());
							}
							break;
						case FTP_DATA:
							if (put_open && id == put_id && fout != null)
							{
								try
								{
									fout.write((byte[]) m.get(1));
								}
								catch (IOException e)
								{
									put_error = "Cannot write " + file + ": " + e.getMessage();
									closeFile();
								}
							}
							break;
						case FTP_PUT_END:
							if (put_open && id == put_id)
							{
								endPut(m);
							}
							break;
						case FTP_GET:
							sender = new GetSender(m, out);
							sender.start();
							break;
						case FTP_GET_CANCEL:
							if (sender != null && sender.id == id)
							{
								sender.cancelled = true;
							}
							break;
					}
				}
			}
			catch (Exception e)
			{}
			finally
			{
				closeFile();
				if (sender != null)
				{
					sender.cancelled = true;
				}
			}
		}

		void openFile(String path, boolean folder)
		{
			closeFile();
			file = new File(put_dir, path);
			if (folder)
			{
				if (!file.isDirectory() && !file.mkdirs())
				{
					put_error = "Cannot create the folder " + file;
				}
				file = null;
				return;
			}
			try
			{
				fout = new FileOutputStream(file);
			}
			catch (IOException e)
			{
				put_error = "Cannot write " + file + ": " + e.getMessage();
				file = null;
			}
		}

		void closeFile()
		{
			try
			{
				if (fout != null)
				{
					fout.close();
				}
			}
			catch (IOException e)
			{
				put_error = "Cannot write " + file + ": " + e.getMessage();
			}
			fout = null;
		}

		void endPut(Message m) throws IOException
		{
			boolean cancelled = ((Boolean) m.get(1)).booleanValue();
			closeFile();
			if (cancelled && file != null)
			{
				file.delete();
			}
			file = null;
			put_open = false;
			Message a = answer(m, put_error == null);
			if (put_error != null)
			{
				a.append(put_error);
			}
			if (!cancelled && put_error == null && put_clip.length > 0)
			{
				if (ClipboardUtil.setFiles(ClipboardServer.getClipboard(), put_clip) && put_paste)
				{
					ClipboardServer.paste();
				}
			}
			out.write(a);
		}
	}

	/**
	 * Sends one get: its total size, then each file or folder under the asked name with its data,
	 * then the answer.
	 */
	class GetSender extends Thread
	{
		Message request;
		MessageWriter out;
		int id;
		volatile boolean cancelled = false;

		GetSender(Message request, MessageWriter out)
		{
			super("FTPServer get");
			setDaemon(true);
			this.request = request;
			this.out = out;
			this.id = ((Integer) request.get(0)).intValue();
		}

		public void run()
		{
			Message a;
			try
			{
				send();
				a = answer(request, !cancelled);
				if (cancelled)
				{
					a.append("Cancelled");
				}
			}
			catch (IOException e)
			{
				a = answer(request, false);
				a.append(e.getMessage());
			}
			try
			{
				out.write(a);
			}
			catch (IOException e)
			{}
		}

		void send() throws IOException
		{
			File dir = new File((String) request.get(1));
			String name = (String) request.get(2);
			if (!new File(dir, name).exists())
			{
				throw new IOException("No such file: " + new File(dir, name));
			}
			ArrayList paths = FileTree.list(dir, name);
			Message m = new Message(FTP_GET_START);
			m.append(id);
			m.append(FileTree.size(dir, paths));
			out.write(m);

			byte[] buf = new byte[CHUNK];
			for (int i = 0; i < paths.size() && !cancelled; i++)
			{
				String path = (String) paths.get(i);
				File f = new File(dir, path);
				m = new Message(FTP_GET_FILE);
				m.append(id);
				m.append(path);
				m.append(f.isDirectory());
				out.write(m);
				if (f.isDirectory())
				{
					continue;
				}
				InputStream fin = new FileInputStream(f);
				try
				{
					int n;
					while (!cancelled && (n = fin.read(buf)) > 0)
					{
						m = new Message(FTP_DATA);
						m.append(id);
						m.append(Arrays.copyOf(buf, n));
						out.write(m);
					}
				}
				finally
				{
					fin.close();
				}
			}
		}
	}
}
