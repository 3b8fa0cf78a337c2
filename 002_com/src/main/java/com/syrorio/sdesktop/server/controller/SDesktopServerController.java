package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.gui.LicenseCountDialog;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.rsa.RSAEncryptor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * The customer's side of the session: accepts technicians' connections, runs the server half of
 * the technician controller's handshake and hands the channels to a SDesktopServerInstance.
 */
public class SDesktopServerController
{
	static final int PROTOCOL_NATIVE = 0x47415641;
	static final int ACCEPTED = 0xFFBB11AA;
	static final int PASSWORD_REQUIRED = 0xDDDDDDDD;
	static final int SOCKETS_OK = 0xEEEEAABB;
	static final int SOCKETS_TOO_MANY = 0;
	static final int ENCRYPTION_ON = 0xFEEEEEEF;
	static final int USER_OK = 0x1122AABB;
	static final int USER_INVALID = 0xBBAA2211;
	static final int PASSWORD_OK = 0xABCD1234;
	static final int PASSWORD_WRONG = 0;
	// any word but the licensed one: the technician's side waits out the evaluation count
	static final int LICENCE_EVALUATION = 0;

	static final int REAL_SOCKET_COUNT = 11;

	ServerUserInterface gui;
	ArrayList instances = new ArrayList();

	String password = null;
	int eval_uses = 0;
	Runnable duplicateHandler = null;

	public SDesktopServerController(ServerUserInterface gui)
	{
		this.gui = gui;
	}

	/**
	 * Technicians must give this password; null or empty for none.
	 */
	public void setMachinePassword(String password)
	{
		this.password = password;
	}

	/**
	 * The evaluation use count the server reported, passed on to the technician's side.
	 */
	public void setEvaluationUses(int eval_uses)
	{
		this.eval_uses = eval_uses;
	}

	/**
	 * Run (on a thread of its own) when a technician asks for a second connection to this machine.
	 */
	public void setDuplicateConnectionHandler(Runnable handler)
	{
		this.duplicateHandler = handler;
	}

	public void requestDuplicateConnection()
	{
		if (duplicateHandler != null)
		{
			new Thread(duplicateHandler, "Duplicate connection").start();
		}
	}

	/**
	 * Runs the handshake on a technician's connection and starts serving it.
	 * @param socket the link the streams belong to; may be null
	 * @param connected_host where the technician's connection came from
	 */
	public SDesktopServerInstance acceptConnection(NodeLink socket, InputStream in, OutputStream out,
	                                               String connected_host, int connected_port) throws IOException
	{
		if (StreamUtils.readInt(in) != PROTOCOL_NATIVE)
		{
			throw new IOException("Not a technician's connection");
		}

		MultiplexerInputStream mxin = new MultiplexerInputStream(in);
		MultiplexerOutputStream mxout = new MultiplexerOutputStream(out);

		InputStream fin = mxin.getInputStream((short) 0);
		OutputStream fout = mxout.getOutputStream((short) 0);

		boolean needPassword = password != null && password.length() > 0;
		StreamUtils.writeInt(fout, needPassword ? PASSWORD_REQUIRED : ACCEPTED);
		fout.flush();

		int count = StreamUtils.readInt(fin);
		if (count > REAL_SOCKET_COUNT || count < 1)
		{
			StreamUtils.writeInt(fout, SOCKETS_TOO_MANY);
			fout.flush();
			throw new IOException("Technician asked for " + count + " channels");
		}
		StreamUtils.writeInt(fout, SOCKETS_OK);
		StreamUtils.writeInt(fout, ENCRYPTION_ON);
		fout.flush();

		String username = StreamUtils.readNStringISO88591(fin, 10000);
		if (username == null || username.trim().length() == 0)
		{
			StreamUtils.writeInt(fout, USER_INVALID);
			fout.flush();
			throw new IOException("No technician name given");
		}
		StreamUtils.writeInt(fout, USER_OK);

		// our public key, then the technician's, which wraps the keys we make
		String[] mykey = SecurityUtil.getMyPublicKeySync();
		StreamUtils.writeStringUTF8(fout, mykey[0]);
		StreamUtils.writeStringUTF8(fout, mykey[1]);
		fout.flush();

		String[] techkey = new String[2];
		techkey[0] = StreamUtils.readNStringUTF8(fin, 100000);
		techkey[1] = StreamUtils.readNStringUTF8(fin, 100000);
		RSAEncryptor rsa = SecurityUtil.getRSAEncryptor(techkey);

		byte[] session_key = SecurityUtil.generateSymmetricKey();
		StreamUtils.writeBytes(fout, rsa.encrypt(session_key));

		byte[][] keys = new byte[REAL_SOCKET_COUNT * 2][];
		for (int i = 0; i < keys.length; i++)
		{
			keys[i] = SecurityUtil.generateSymmetricKey();
			StreamUtils.writeBytes(fout, rsa.encrypt(keys[i]));
		}
		fout.flush();

		byte[] encpass = StreamUtils.readNBytes(fin, 100000);
		if (needPassword && !checkPassword(session_key, encpass))
		{
			StreamUtils.writeInt(fout, PASSWORD_WRONG);
			fout.flush();
			gui.printToConnectionLog(null, System.currentTimeMillis(), "wrong machine password from " + username + "@" + connected_host);
			throw new IOException("Wrong machine password");
		}
		StreamUtils.writeInt(fout, PASSWORD_OK);

		StreamUtils.writeInt(fout, LICENCE_EVALUATION);
		StreamUtils.writeInt(fout, eval_uses);
		StreamUtils.writeInt(fout, LicenseCountDialog.getStandardWait(eval_uses));
		StreamUtils.writeInt(fout, 0);
		fout.flush();

		ArrayList ins = new ArrayList();
		ArrayList outs = new ArrayList();
		for (int i = 0; i <= REAL_SOCKET_COUNT; i++)
		{
			ins.add(mxin.getInputStream((short) i));
			outs.add(mxout.getOutputStream((short) i));
		}

		SDesktopServerInstance si = new SDesktopServerInstance(gui, this, socket, true, keys, ins, outs,
				username, connected_host, true, true, true, connected_host, connected_port,
				true, false);
		synchronized (instances)
		{
			instances.add(si);
		}
		return si;
	}

	boolean checkPassword(byte[] session_key, byte[] encpass)
	{
		try
		{
			Blowfish bf = new Blowfish();
			bf.init(session_key);
			return password.equals(new String(bf.decryptSecure(encpass, 0, true), "UTF8"));
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * How many connections other than the given one are alive.
	 */
	public int getLiveConnectionCount(SDesktopServerInstance except)
	{
		int n = 0;
		synchronized (instances)
		{
			for (int i = 0; i < instances.size(); i++)
			{
				SDesktopServerInstance si = (SDesktopServerInstance) instances.get(i);
				if (si != except && alive(si))
				{
					n++;
				}
			}
		}
		return n;
	}

	static boolean alive(SDesktopServerInstance si)
	{
		try
		{
			return si.isAlive();
		}
		catch (Exception e)
		{
			// no link: the connection is over
			return false;
		}
	}

	/**
	 * Cleans up and drops the connections that have ended.
	 */
	public void checkConnections()
	{
		ArrayList dead = new ArrayList();
		synchronized (instances)
		{
			for (int i = instances.size() - 1; i >= 0; i--)
			{
				SDesktopServerInstance si = (SDesktopServerInstance) instances.get(i);
				if (!alive(si))
				{
					dead.add(instances.remove(i));
				}
			}
		}
		for (int i = 0; i < dead.size(); i++)
		{
			((SDesktopServerInstance) dead.get(i)).restoreSettingsAndCleanUp();
		}
	}

	public int getConnectionCount()
	{
		synchronized (instances)
		{
			return instances.size();
		}
	}
}
