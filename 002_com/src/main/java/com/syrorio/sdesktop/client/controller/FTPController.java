package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FileEntry;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * File transfer channels (5 to 9) of the technician's side: the browser channel and four transfer
 * channels. Plain puts go on 6, plain gets on 7, puts for the remote clipboard on 8 and gets for
 * the local clipboard on 9; each channel moves one job at a time, in the order asked.
 */
public class FTPController extends ChannelController implements MSG
{
	static final int CHUNK = 32 * 1024;
	static final long TIMEOUT = 30000;

	MessageReader in1, in2, in3, in4;
	MessageWriter out1, out2, out3, out4;

	Hashtable answers = new Hashtable();
	int request_id = 0;
	static int job_id = 1000000;
	TransferChannel puts, gets, clip_puts, clip_gets;

	public FTPController(ClientController controller, ClientUserInterface gui, MessageReader in, MessageWriter out,
	                     MessageReader in1, MessageWriter out1, MessageReader in2, MessageWriter out2,
	                     MessageReader in3, MessageWriter out3, MessageReader in4, MessageWriter out4)
	{
		super(controller, gui, in, out);
		this.in1 = in1;
		this.out1 = out1;
		this.in2 = in2;
		this.out2 = out2;
		this.in3 = in3;
		this.out3 = out3;
		this.in4 = in4;
		this.out4 = out4;

		puts = new TransferChannel(in1, out1);
		gets = new TransferChannel(in2, out2);
		clip_puts = new TransferChannel(in3, out3);
		clip_gets = new TransferChannel(in4, out4);
	}

	public void run()
	{
		puts.start();
		gets.start();
		clip_puts.start();
		clip_gets.start();
		try
		{
			while (true)
			{
				Message m = in.read();
				synchronized (answers)
				{
					answers.put(m.get(0), m);
					answers.notifyAll();
				}
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Sends a browser request of the given type with the given arguments and waits for its
	 * answer; throws with the remote side's reason when the answer is not ok.
	 */
	Message ask(int type, Object[] args) throws IOException
	{
		Integer id;
		synchronized (answers)
		{
			id = Integer.valueOf(++request_id);
		}
		Message m = new Message(type);
		m.append(id);
		for (int i = 0; i < args.length; i++)
		{
			m.append(args[i]);
		}
		out.write(m);

		long until = System.currentTimeMillis() + TIMEOUT;
		synchronized (answers)
		{
			while (!answers.containsKey(id))
			{
				long wait = until - System.currentTimeMillis();
				if (wait <= 0 || !isAlive())
				{
					throw new IOException("No answer from the remote machine");
				}
				try
				{
					answers.wait(Math.min(wait, 500));
				}
				catch (InterruptedException e)
				{
					throw new IOException("Interrupted");
				}
			}
			return checked((Message) answers.remove(id));
		}
	}

	static Message checked(Message a) throws IOException
	{
		if (!((Boolean) a.get(1)).booleanValue())
		{
			throw new IOException(a.length() > 2 ? String.valueOf(a.get(2)) : "Failed");
		}
		return a;
	}

	static synchronized int newID(int ID)
	{
		return ID > 0 ? ID : ++job_id;
	}

	int add(TransferChannel channel, int ID, boolean put, String localdir, String remotedir, String name, String[] clip, boolean paste)
	{
		Job job = new Job();
		job.id = newID(ID);
		job.put = put;
		job.localdir = localdir;
		job.remotedir = remotedir;
		job.name = name;
		job.clip = clip;
		job.paste = paste;
		channel.add(job);
		return job.id;
	}

	/**
	 * Gets a remote file or folder; when done, puts the clipfiles (local paths) on the clipboard.
	 */
	public int addFileGetRequestThenClip(int ID, String localdir, String remotedir, String remotefile, String[] clipfiles)
	{
		return add(clip_gets, ID, false, localdir, remotedir, remotefile, clipfiles, false);
	}

	public int addFileGetRequest(int ID, String localdir, String remotedir, String remotefile)
	{
		return add(gets, ID, false, localdir, remotedir, remotefile, null, false);
	}

	public int addFilePutRequest(int ID, String localdir, String remotedir, String localfile)
	{
		return add(puts, ID, true, localdir, remotedir, localfile, null, false);
	}

	/**
	 * Puts a local file or folder; when done, the remote side puts the clipboardfiles (its paths)
	 * on its clipboard and pastes them.
	 */
	public int addFilePutRequestThenPaste(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles)
	{
		return add(clip_puts, ID, true, localdir, remotedir, localfile, clipboardfiles, true);
	}

	public int addFilePutRequestThenClip(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles)
	{
		return add(clip_puts, ID, true, localdir, remotedir, localfile, clipboardfiles, false);
	}

	public void cancelPut(int jobID)
	{
		if (!puts.cancel(jobID))
		{
			clip_puts.cancel(jobID);
		}
	}

	public void cancelGet(int jobID)
	{
		if (!gets.cancel(jobID))
		{
			clip_gets.cancel(jobID);
		}
	}

	public void newLocalFolder(String ldir, String folder)
	{
		if (!new File(ldir, folder).mkdir())
		{
			gui.setStatus("Could not create the folder " + folder, null);
		}
	}

	public void newRemoteFolder(String rdir, String folder)
	{
		try
		{
			ask(FTP_NEW_FOLDER, new Object[] {rdir, folder});
		}
		catch (IOException e)
		{
			gui.setStatus("Could not create the remote folder " + folder + ": " + e.getMessage(), null);
		}
	}

	public void renameLocalFile(String ldir, String oldname, String newname)
	{
		if (!new File(ldir, oldname).renameTo(new File(ldir, newname)))
		{
			gui.setStatus("Could not rename " + oldname + " to " + newname, null);
		}
	}

	public void renameRemoteFile(String rdir, String oldname, String newname)
	{
		try
		{
			ask(FTP_RENAME, new Object[] {rdir, oldname, newname});
		}
		catch (IOException e)
		{
			gui.setStatus("Could not rename the remote " + oldname + ": " + e.getMessage(), null);
		}
	}

	public boolean deleteLocalFile(String dir, String file)
	{
		return FileTree.delete(new File(dir, file));
	}

	public boolean deleteRemoteFile(String dir, String file)
	{
		try
		{
			ask(FTP_DELETE, new Object[] {dir, file});
			return true;
		}
		catch (IOException e)
		{
			gui.setStatus("Could not delete the remote " + file + ": " + e.getMessage(), null);
			return false;
		}
	}

	String askString(int type) throws IOException
	{
		return (String) ask(type, new Object[0]).get(2);
	}

	String[] askStrings(int type) throws IOException
	{
		return ClipboardUtil.paths(ask(type, new Object[0]), 2);
	}

	public String[] getRemoteClipboardFiles()
	{
		try
		{
			return askStrings(FTP_CLIPBOARD_FILES);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getRemoteTempDir()
	{
		try
		{
			return askString(FTP_TEMP_DIR);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String[] getRemoteVolumes()
	{
		try
		{
			return askStrings(FTP_VOLUMES);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public String getRemoteSeparator()
	{
		try
		{
			return askString(FTP_SEPARATOR);
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	public FileEntry[] getRemoteDir(String path)
	{
		try
		{
			Message a = ask(FTP_LIST, new Object[] {path});
			FileEntry[] entries = new FileEntry[a.length() - 2];
			for (int i = 0; i < entries.length; i++)
			{
				Message e = (Message) a.get(i + 2);
				entries[i] = new FileEntry((String) e.get(0), ((Boolean) e.get(1)).booleanValue(),
						((Long) e.get(2)).longValue(), ((Long) e.get(3)).longValue());
			}
			return entries;
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	static class Job
	{
		int id;
		boolean put;
		String localdir;
		String remotedir;
		String name;
		String[] clip;
		boolean paste;
		volatile boolean cancelled = false;
	}

	class TransferChannel extends Thread
	{
		MessageReader in;
		MessageWriter out;
		ArrayList queue = new ArrayList();
		Job current = null;

		TransferChannel(MessageReader in, MessageWriter out)
		{
			super("FTPController transfer");
			setDaemon(true);
			this.in = in;
			this.out = out;
		}

		void add(Job job)
		{
			synchronized (queue)
			{
				queue.add(job);
				queue.notifyAll();
			}
		}

		/**
		 * Cancels the job if this channel has it; false if not.
		 */
		boolean cancel(int id)
		{
			Job job = null;
			synchronized (queue)
			{
				for (int i = 0; i < queue.size(); i++)
				{
					if (((Job) queue.get(i)).id == id)
					{
						job = (Job) queue.remove(i);
						break;
					}
				}
				if (job == null)
				{
					if (current == null || current.id != id)
					{
						return false;
					}
					current.cancelled = true;
					if (!current.put)
					{
						sendCancel(id);
					}
					return true;
				}
			}
			gui.transferFinished(id, false, "Cancelled");
			return true;
		}

		void sendCancel(int id)
		{
			Message m = new Message(FTP_GET_CANCEL);
			m.append(id);
			try
			{
				out.write(m);
			}
			catch (IOException e)
			{}
		}

		public void run()
		{
			while (true)
			{
				Job job;
				synchronized (queue)
				{
					while (queue.size() == 0)
					{
						try
						{
							queue.wait();
						}
						catch (InterruptedException e)
						{}
					}
					job = (Job) queue.remove(0);
					current = job;
				}
				String failure = null;
				try
				{
					if (job.put)
					{
						put(job);
					}
					else
					{
						get(job);
					}
				}
				catch (Exception e)
				{
					failure = job.cancelled ? "Cancelled" : String.valueOf(e.getMessage());
				}
				synchronized (queue)
				{
					current = null;
				}
				gui.transferFinished(job.id, failure == null, failure);
			}
		}

		/**
		 * Reads up to the answer of the given type for the job, skipping what is left of
		 * earlier jobs.
		 */
		Message answer(int type, Job job) throws IOException
		{
			while (true)
			{
				Message m = in.read();
				if (m.getType() == type && ((Integer) m.get(0)).intValue() == job.id)
				{
					return checked(m);
				}
			}
		}

		void put(Job job) throws IOException
		{
			File dir = new File(job.localdir);
			ArrayList paths = FileTree.list(dir, job.name);
			long total = FileTree.size(dir, paths);
			long done = 0;
			if (!new File(dir, job.name).exists())
			{
				throw new IOException("No such file: " + job.name);
			}

			Message m = new Message(FTP_PUT);
			m.append(job.id);
			m.append(job.remotedir);
			m.append(job.paste);
			for (int i = 0; job.clip != null && i < job.clip.length; i++)
			{
				m.append(job.clip[i]);
			}
			out.write(m);
			answer(FTP_PUT, job);

			byte[] buf = new byte[CHUNK];
			for (int i = 0; i < paths.size() && !job.cancelled; i++)
			{
				String path = (String) paths.get(i);
				File f = new File(dir, path);
				m = new Message(FTP_PUT_FILE);
				m.append(job.id);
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
					while (!job.cancelled && (n = fin.read(buf)) > 0)
					{
						m = new Message(FTP_DATA);
						m.append(job.id);
						m.append(Arrays.copyOf(buf, n));
						out.write(m);
						done += n;
						gui.setTransferProgress(job.id, done, total);
						if (FTPUtil.isSlowedDown())
						{
							try
							{
								Thread.sleep(20);
							}
							catch (InterruptedException e)
							{}
						}
					}
				}
				finally
				{
					fin.close();
				}
			}
			m = new Message(FTP_PUT_END);
			m.append(job.id);
			m.append(job.cancelled);
			out.write(m);
			answer(FTP_PUT_END, job);
			if (job.cancelled)
			{
				throw new IOException("Cancelled");
			}
		}

		void get(Job job) throws IOException
		{
			Message m = new Message(FTP_GET);
			m.append(job.id);
			m.append(job.remotedir);
			m.append(job.name);
			out.write(m);

			long total = 0;
			long done = 0;
			File file = null;
			OutputStream fout = null;
			boolean remote_end = false;
			try
			{
				while (true)
				{
					m = in.read();
					if (((Integer) m.get(0)).intValue() != job.id)
					{
						continue;
					}
					if (m.getType() == FTP_GET_START)
					{
						total = ((Long) m.get(1)).longValue();
					}
					else if (m.getType() == FTP_GET_FILE)
					{
						if (fout != null)
						{
							fout.close();
							fout = null;
						}
						file = new File(job.localdir, (String) m.get(1));
						if (((Boolean) m.get(2)).booleanValue())
						{
							file.mkdirs();
							file = null;
						}
						else
						{
							file.getParentFile().mkdirs();
							fout = new FileOutputStream(file);
						}
					}
					else if (m.getType() == FTP_DATA)
					{
						byte[] dat = (byte[]) m.get(1);
						fout.write(dat);
						done += dat.length;
						gui.setTransferProgress(job.id, done, total);
					}
					else if (m.getType() == FTP_GET)
					{
						remote_end = true;
						checked(m);
						break;
					}
				}
			}
			catch (IOException e)
			{
				if (fout != null)
				{
					fout.close();
					file.delete();
				}
				if (!remote_end)
				{
					sendCancel(job.id);
				}
				throw e;
			}
			if (fout != null)
			{
				fout.close();
			}
			if (job.clip != null)
			{
				ClipboardUtil.setFiles(ClipboardController.getClipboard(), job.clip);
			}
		}
	}
}
