package com.syrorio.sdesktop.client.controller;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

/**
 * File transfer channels (5 to 9) of the technician's side: the browser channel and four transfer channels.
 */
public class FTPController extends Thread
{
	Controller controller;
	ClientUserInterface gui;
	MessageReader in;
	MessageWriter out;
	MessageReader in1, in2, in3, in4;
	MessageWriter out1, out2, out3, out4;

	public FTPController(Controller controller, ClientUserInterface gui, MessageReader in, MessageWriter out,
	                     MessageReader in1, MessageWriter out1, MessageReader in2, MessageWriter out2,
	                     MessageReader in3, MessageWriter out3, MessageReader in4, MessageWriter out4)
	{
		super("FTPController");
		setDaemon(true);
		this.controller = controller;
		this.gui = gui;
		this.in = in;
		this.out = out;
		this.in1 = in1;
		this.out1 = out1;
		this.in2 = in2;
		this.out2 = out2;
		this.in3 = in3;
		this.out3 = out3;
		this.in4 = in4;
		this.out4 = out4;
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

	public int addFileGetRequestThenClip(int ID, String localdir, String remotedir, String remotefile, String[] clipfiles)
	{
		return ID;
	}

	public int addFileGetRequest(int ID, String localdir, String remotedir, String remotefile)
	{
		return ID;
	}

	public int addFilePutRequest(int ID, String localdir, String remotedir, String localfile)
	{
		return ID;
	}

	public int addFilePutRequestThenPaste(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles)
	{
		return ID;
	}

	public int addFilePutRequestThenClip(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles)
	{
		return ID;
	}

	public void cancelPut(int jobID)
	{
	}

	public void cancelGet(int jobID)
	{
	}

	public void newLocalFolder(String ldir, String folder)
	{
	}

	public void newRemoteFolder(String rdir, String folder)
	{
	}

	public void renameLocalFile(String ldir, String oldname, String newname)
	{
	}

	public void renameRemoteFile(String rdir, String oldname, String newname)
	{
	}

	public boolean deleteLocalFile(String dir, String file)
	{
		return false;
	}

	public boolean deleteRemoteFile(String dir, String file)
	{
		return false;
	}

	public String[] getRemoteClipboardFiles()
	{
		return new String[0];
	}

	public String getRemoteTempDir()
	{
		return null;
	}

	public String[] getRemoteVolumes()
	{
		return new String[0];
	}

	public String getRemoteSeparator()
	{
		return null;
	}

	public FileEntry[] getRemoteDir(String path)
	{
		return new FileEntry[0];
	}
}
