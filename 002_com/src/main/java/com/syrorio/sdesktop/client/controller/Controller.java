/*
 * Client side of a remote desktop session. A connection first runs a handshake on channel 0 of a
 * multiplexed link and unwraps one RSA-encrypted Blowfish key per channel index. It then opens a
 * reader/writer pair on each fixed channel number and hands each pair to a sub-controller thread:
 * input, screen, clipboard, chat, whiteboard, file transfer, remote commands and port redirection.
 * Outgoing input is queued by bufferInput and sent in batches by BatchInputWriter, while
 * whiteboard images go through bufferMessage to DataWriter, which compresses the pixel data. Both
 * background threads start in the constructor and idle while no link exists; the writer fields
 * stay null until newConnection completes, so most send methods return early or drop errors before
 * then.
 */
package com.syrorio.sdesktop.client.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.Util;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.shelp.applet.properties.StaticProperties;
import com.syrorio.shelp.tech.ElevationGlassDialog;
import com.syrorio.shelp.util.GlassOptionPane;
import com.syrorio.shelp.util.PasswordOverride;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.ProcessOutputUtil;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.blowfish.BlowfishDecryptionStream;
import com.syrorio.utils.blowfish.BlowfishEncryptionStream;
import com.syrorio.utils.entropy.EntropyGatherer;
import com.syrorio.utils.entropy.TimedEntropyWrap;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.multiplex.MultiplexingInput;
import com.syrorio.utils.multiplex.MultiplexingOutput;
import com.syrorio.utils.random.GenericRandom;
import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.streamenc.ChunkFilter;
import com.syrorio.utils.streamenc.ChunkFilterOutputStream;
import com.syrorio.utils.zip.DEFLATEer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import javax.swing.RootPaneContainer;

/**
 * Implements the client controller interface and takes its message type constants (KEY_DOWN,
 * SCREEN_REQUEST, CMD_ELEVATION and so on) from MSG, so they are used unqualified throughout.
 */
public class Controller implements ClientController, MSG
{
	/**
	 * Set through setGUI and used for status text, progress, prompts and dialogs. It must be set
	 * before any connection call, because the connection methods call it without a null check.
	 */
	ClientUserInterface gui;

	/**
	 * Sub-controllers are created by newConnection, each on its own channel. Before the first
	 * connection they are null, so the methods that delegate to them without a guard must only be
	 * called once a session is up.
	 */
	ClipboardController clip_controller;
	FTPController ftp_controller;
	InputController input_controller;
	ScreenController screen_controller;
	AsyncCommandsController cmds_controller;
	PortRedirectController port_controller;

	/**
	 * Each reader/writer pair below is bound to one channel number by newConnection, in the order
	 * in which the fields are declared: input 0, screen 1, clipboard 2, chat 3, whiteboard 4, then
	 * file transfer 5 to 9, commands 10 and port redirection 11.
	 */
	MessageWriter input_writer = null;
	MessageReader input_reader = null;

	MessageWriter screen_writer = null;
	MessageReader screen_reader = null;

	MessageWriter clipboard_writer = null;
	MessageReader clipboard_reader = null;

	MessageWriter chat_writer = null;
	MessageReader chat_reader = null;

	MessageWriter wboard_writer = null;
	MessageReader wboard_reader = null;

	MessageWriter ftp_writer = null;
	MessageReader ftp_reader = null;

	/**
	 * Four extra file-transfer channels, 6 to 9, passed to FTPController together with the main
	 * pair on channel 5.
	 */
	MessageWriter ftp_writer1 = null;
	MessageReader ftp_reader1 = null;

	MessageWriter ftp_writer2 = null;
	MessageReader ftp_reader2 = null;

	MessageWriter ftp_writer3 = null;
	MessageReader ftp_reader3 = null;

	MessageWriter ftp_writer4 = null;
	MessageReader ftp_reader4 = null;

	MessageWriter cmds_writer = null;
	MessageReader cmds_reader = null;

	MessageWriter port_writer = null;
	MessageReader port_reader = null;

	Object DATA_LOCK = new Object();

	/**
	 * The session cipher, built in verifySocket from the first RSA-unwrapped key. It is used here
	 * only to encrypt the machine password in verifyPassword.
	 */
	Blowfish blowfish;
	byte[] blowfish_key;
	/**
	 * Per-channel keys indexed by channel number; nextReader and nextWriter pick entry N for
	 * channel N, so both ends must agree on the numbering.
	 */
	byte[][] blowfish_keys;
	/**
	 * Replaced during each handshake by the server's reply. When it is false, the channel streams
	 * are used without Blowfish wrapping.
	 */
	boolean encryption_on = true;

	/**
	 * verifySocket runs the entropy progress thread only while this is null.
	 */
	byte seed[] = null;
	EntropyGatherer ent_sun = new TimedEntropyWrap();
	EntropyProgressThread entropyprogress_thread = new EntropyProgressThread();

	/**
	 * A placeholder thread that is never started, so the first join in newConnection returns at
	 * once.
	 */
	NewConnectionThread newconnection_thread = new NewConnectionThread(this);

	private void reloadSecuritySettings()
	{
		synchronized (DATA_LOCK)
		{
		}
	}

	/**
	 * Returns 51 or 52 once newConnection has applied the filtering property; the packed screen
	 * request stores it as fil - 50.
	 */
	public int getFiltering()
	{
		return fil;
	}

	// 3 == colour 5 == b/w

	public int getColourDepth()
	{
		// Sent with every screen request; in the packed form it takes 8 bits, so it must stay
		// within 0 to 255.
		return coldepth;
	}

	/**
	 * Only encoding 3 counts as colour; 5, or any other value set through setEncoding, reports
	 * false.
	 */
	public boolean isColour()
	{
		if (enc == 3)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Maps the flag onto the two encoding values that isColour recognises.
	 */
	public void setColour(boolean col)
	{
		if (col)
		{
			enc = 3;
		}
		else
		{
			enc = 5;
		}
	}

	/**
	 * Last value passed to setContinuousRequestScreen.
	 */
	boolean continuous_request = false;

	/**
	 * Defaults sent in each screen request. The packed form in requestScreen needs enc in 3 bits,
	 * fil - 50 in 2 bits, comp - 100 in 3 bits, scal - 150 in 2 bits, coldepth in 8 bits and
	 * updelay in 14 bits.
	 */
	int enc = 3;
	int fil = 52;
	/**
	 * 150 leaves coordinates as they are, 151 doubles them and 152 quadruples them, in both
	 * requestScreen and sendMouseMove.
	 */
	int scal = 150;
	int comp = 105;
	int coldepth = 8;
	int updelay = 83;

	/**
	 * The live link, or null when none exists. It is stopped before each new attempt and by
	 * closeConnection and clearConnection.
	 */
	NodeLink socket;
	/**
	 * Set only by listenForSingleIncoming; closeConnection closes it and nulls it.
	 */
	ServerSocket ssocket;

	/**
	 * The writer threads are fields declared further down, but Java runs every field initializer
	 * before the constructor body, so they already exist here. Both are daemon threads, so they do
	 * not keep the JVM alive, and they run for the life of this object.
	 */
	public Controller()
	{
		// load the security settings
		Debugger.start("SimpleDesktopController - security settings");
		reloadSecuritySettings();
		System.out.println(Debugger.finish("SimpleDesktopController - security settings"));

		data_writer.setDaemon(true);
		data_writer.start();

		batch_input_writer.setDaemon(true);
		batch_input_writer.start();
	}


	public void setGUI(ClientUserInterface gui)
	{
		this.gui = gui;
	}

	/**
	 * Filled in by sync_newConnection. A failed host-name lookup leaves the previous value in
	 * place.
	 */
	String last_username = "ERROR";
	String last_thishost = "UNKNOWN";

	/**
	 * Writes straight to the chat channel instead of going through a buffer. Before a connection
	 * chat_writer is null, and that error, like any write failure, is dropped without notice.
	 */
	public void sendMessage(String message)
	{
		Message m = new Message(CHAT_TEXT);

		m.append(message);

		try
		{
			chat_writer.write(m);
		}
		catch (Exception e)
		{}
	}

	/**
	 * The file-transfer request methods below forward to FTPController and return whatever job
	 * value it produces. ftp_controller is null until a connection is made.
	 */
	public int addGetThenClipRequest(int ID,String localdir,String remotedir,String remotefile, String[] clipfiles)
	{
		return ftp_controller.addFileGetRequestThenClip(ID,localdir,remotedir,remotefile,clipfiles);
	}

	public int addGetRequest(int ID,String localdir,String remotedir,String remotefile)
	{
		return ftp_controller.addFileGetRequest(ID,localdir,remotedir,remotefile);
	}

	public int addPutRequest(int ID,String localdir,String remotedir,String localfile)
	{
		return ftp_controller.addFilePutRequest(ID,localdir,remotedir,localfile);
	}

	public int addPutThenPasteRequest(int ID,String localdir,String remotedir,String localfile,String[] clipboardfiles)
	{
		return ftp_controller.addFilePutRequestThenPaste(ID,localdir,remotedir,localfile,clipboardfiles);
	}

	public int addPutThenClipRequest(int ID,String localdir,String remotedir,String localfile,String[] clipboardfiles)
	{
		return ftp_controller.addFilePutRequestThenClip(ID,localdir,remotedir,localfile,clipboardfiles);
	}

	public void cancelPut(int jobID)
	{
		ftp_controller.cancelPut(jobID);
	}

	public void cancelGet(int jobID)
	{
		ftp_controller.cancelGet(jobID);
	}

	public void newLocalFolder(String ldir,String folder)
	{
		ftp_controller.newLocalFolder(ldir,folder);
	}

	public void newRemoteFolder(String rdir,String folder)
	{
		ftp_controller.newRemoteFolder(rdir,folder);
	}

	public void renameLocalFile(String ldir,String oldname, String newname)
	{
		ftp_controller.renameLocalFile(ldir,oldname,newname);
	}

	public void renameRemoteFile(String rdir,String oldname, String newname)
	{
		ftp_controller.renameRemoteFile(rdir,oldname,newname);
	}

	public boolean deleteLocalFile(String dir, String file)
	{
		return ftp_controller.deleteLocalFile(dir,file);
	}

	public boolean deleteRemoteFile(String dir,String file)
	{
		return ftp_controller.deleteRemoteFile(dir,file);
	}



	/**
	 * Passes an empty proxy host and reuses the target port as the proxy port.
	 */
	public void newConnection(String ip, int port, String username,
	                          String password)
	{
		newConnection(ip,port,"",port,username,password);
	}

	/**
	 * The join waits only for the previous dispatcher thread. That thread's run calls
	 * async_newConnection, which starts a separate NewConnection thread and returns, so the
	 * handshake itself may still be running when the join returns. The GUI only shows an error if
	 * the join throws.
	 */
	public void newConnection(String ip, int port, String http_proxy, int http_port, String username,
	                          String password)
	{
		try
		{
			try
			{
				newconnection_thread.join();
			}
			catch (Exception e)
			{
				gui.setStatus(SimpleDesktop.DEFLANG.getString("ERROR_IN_CONNECTION_THREAD"),
						SimpleDesktop.DEFLANG.getString("ERROR_IN_CONNECTION_THREAD_DETAILS"));
			}

			newconnection_thread = new NewConnectionThread(this);
			newconnection_thread.setData(ip, port, http_proxy, http_port, username,
			                             password);
			newconnection_thread.start();
		}
		catch (Throwable e)
		{
			gui.setStatus(SimpleDesktop.DEFLANG.getString("UNANTICIPATED_ERROR") + ": " +
					e, SimpleDesktop.DEFLANG.getString("UNANTICIPATED_ERROR_DETAILS"));
			e.printStackTrace();
		}
	}

	/**
	 * Returns a reader on channel N, decrypted with blowfish_keys[N] when encryption is on; the
	 * priority argument does not change how a reader is built.
	 */
	public MessageReader nextReader(MultiplexingInput mxin,
	                                int N,
	                                boolean encryption, byte[][] blowfish_keys, ChunkFilter priority)
	{
		InputStream in = mxin.getInputStream((short) N);

		if (encryption)
		{
			in = new BlowfishDecryptionStream(in,
					blowfish_keys[N]);
		}

		return new MessageReader(in);
	}

	/**
	 * Builds the writer for channel N in layers: the multiplexed stream, then Blowfish encryption
	 * with key N, then a chunk filter for low-priority channels only. The filter is added only
	 * when encryption is on, so an unencrypted session never uses it.
	 */
	public MessageWriter nextWriter(MultiplexingOutput mxout,
	                                int N, boolean encryption, byte[][] blowfish_keys, ChunkFilter priority)
	{
		OutputStream out = mxout.getOutputStream((short) N);

		if (encryption)
		{
			out = new BlowfishEncryptionStream(out, blowfish_keys[N]);

			if (priority == Util.low_priority)
			{
				out = new ChunkFilterOutputStream(out, new ChunkFilter[]{priority});
			}
		}

		return new MessageWriter(out);
	}

	/**
	 * Carries the connection arguments into a new thread so that sync_newConnection does not block
	 * the caller.
	 */
	static class NewConnection extends Thread
	{
		String ip;
		int port;

		String http_proxy;
		int http_port;

		String username;
		String password;
		final Controller controller;

		NewConnection(final Controller controller, String ip, int port, String http_proxy, int http_port, String username,
		              String password)
		{
			this.controller = controller;
			this.ip = ip;
			this.port = port;

			this.http_proxy = http_proxy;
			this.http_port = http_port;

			this.username = username;
			this.password = password;
		}

		public void run()
		{
			controller.sync_newConnection(ip, port, http_proxy, http_port,
					username, password);
		}
	}

	public void async_newConnection(String ip, int port, String http_proxy,
	                                int http_port, String username,
	                                String password)
	{
		NewConnection conn = new NewConnection(this, ip, port, http_proxy,
				http_port, username, password);
		conn.start();
	}

	/**
	 * The server socket is kept in ssocket so that closeConnection can close it. Any failure is
	 * reported on the GUI and printed.
	 */
	public void listenForSingleIncoming(int port)
	{
		try
		{
			ssocket = new ServerSocket(port);

			gui.setStatus("Listening for incoming connection...",
					"To cancel listening, select Close Connection from the Connection menu");

			throw new Exception("UNIMPLEMENTED");
		}
		catch (Exception e)
		{
			gui.setStatus("Failed to get incoming connection", "");
			System.out.println("Failed to receive incoming connection: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * Writes a fixed int marker on the raw stream before any multiplexing, then layers the
	 * multiplexer streams over in and out and runs the handshake. A blank name falls back to the
	 * localized technician name. Exceptions go back to the caller after clearConnection; other
	 * Throwables are wrapped in an Exception with the original as its cause, so callers need only
	 * catch Exception.
	 */
	public void connectToProxy(NodeLink sock, InputStream in, OutputStream out, String myname) throws Exception
	{
		try
		{
			MultiplexingInput mxin = null;
			MultiplexingOutput mxout = null;

			StreamUtils.writeInt(out, 1195464257);
			out.flush();

			mxin = new MultiplexerInputStream(in);
			mxout = new MultiplexerOutputStream(out);

			System.out.println("Wrote native protocol");

			if (myname.trim().length() == 0)
			{
				newConnection(sock, mxin, mxout, SimpleDesktop.DEFLANG.getString("REMOTE_TECH_NAME"), "xxxxyyyy", "127.0.0.1");
			}
			else
			{
				newConnection(sock, mxin, mxout, myname, "xxxxyyyy", "127.0.0.1");
			}
		}
		catch (Exception e)
		{
			gui.setStatus(SimpleDesktop.DEFLANG.getString("CONNECTION_FAILED") + ". " + e.getMessage(),
					"");
			e.printStackTrace();
			clearConnection();
			throw e;
		}
		catch (Throwable e)
		{
			gui.setStatus(SimpleDesktop.DEFLANG.getString("CONNECTION_FAILED") + ". " + e.getMessage(),
					"");
			e.printStackTrace();
			clearConnection();
			Exception x = new Exception(e.getMessage());
			x.initCause(e);
			throw x;
		}
	}

	/**
	 * Stops any old link first, ignoring a null socket, then tries each address in ips. ips holds
	 * only the address given, so there is one attempt. A failed attempt shows the error and calls
	 * clearConnection, which marks the GUI as disconnected.
	 */
	public void sync_newConnection(String ipa, int port, String http_proxy, int http_port, String username, String password)
	{
		last_username = username;
		try
		{
			last_thishost = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{}

		boolean isWebAddress = ipa.indexOf(':') != -1 || ipa.indexOf('/') != -1;

		String[] ips = new String[] {ipa};

		gui.setStatus("Attempting to connect to host " + ipa + ":" + port,
				"");

		try
		{
			socket.stop();
		}
		catch (Exception e)
		{}

		gui.setStatus("Destroyed old connection",
				"Before any new connection to a remote machine is made, the any old connections are first shut down.");

		for (int ipi = 0; ipi < ips.length; ipi++)
		{
			String ip = ips[ipi];

			gui.setStatus("Attempting to connect to host " + ip + ":" + port,
					null);

			try
			{
				throw new Exception("UNIMPLEMENTED");
			}
			catch (Throwable e)
			{
				gui.setStatus(SimpleDesktop.DEFLANG.getString("CONNECTION_FAILED") + ". " + e.getMessage(),
						"");
				e.printStackTrace();
				clearConnection();
			}
		}
	}

	/**
	 * Runs the handshake on channel 0 and then opens every session channel. The steps in order:
	 * apply display preferences, read the admission code, send the channel count, read the
	 * encryption flag, check the user, exchange keys, check the password, read the license status,
	 * then build the channels. Each rejection stops the link and throws, and connectToProxy
	 * reports that and clears the connection.
	 */
	private void newConnection(NodeLink s, MultiplexingInput mxin,
	                           MultiplexingOutput mxout, String username,
	                           String password, String ip) throws Exception
	{
		socket = s;

		// Six progress steps follow: P goes from 1 to 6 through the setProgress calls after
		// start-up, admission, the channel count, the encryption flag, the license check and the
		// final connected state.
		gui.setProgressMax(6);
		int P = 1;

		int SERVER_N;

		// The count sent to the server is 11. blowfish_keys is sized at twice that, so
		// verifySocket reads 22 wrapped keys, which covers channel indices 0 to 11.
		int REAL_SOCKET_COUNT = 11;
		int SOCKET_COUNT = REAL_SOCKET_COUNT + 1;

		gui.setProgress(P++);

		// Each property read has its own try block, so a missing or malformed property keeps the
		// field's current value and the later reads still run.
		try
		{
			setColourDepth(StaticProperties.getIntProp(StaticProperties.PROP_COLDEPTH, 10, 4, 255));
		}
		catch (Exception e)
		{}

		try
		{
			setUpdateDelay(StaticProperties.getIntProp(StaticProperties.PROP_UPDATEDELAY, 83, 40, 5000));
		}
		catch (Exception e)
		{}

		try
		{
			setColour(StaticProperties.getProp(StaticProperties.PROP_COLOUR).equalsIgnoreCase("on"));
		}
		catch (Exception e)
		{}

		try
		{
			// "large" (any case) selects 51 and any other value selects 52. A missing property
			// throws, and the try block catches it, so filtering keeps its current value.
			if (StaticProperties.getProp(StaticProperties.PROP_FILTERING).equalsIgnoreCase("large"))
			{
				setFiltering(51);
			}
			else
			{
				setFiltering(52);
			}
		}
		catch (Exception e)
		{}

		// Channel 0 carries the unencrypted handshake. The same index is later opened again for
		// the input channel.
		InputStream fin = mxin.getInputStream((short) 0);
		OutputStream fout = mxout.getOutputStream((short) 0);

		System.out.println("Waiting for acceptance on mxin:0");

		int ret = StreamUtils.readInt(fin);

		// Reset first so that a password requirement from an earlier session does not carry into
		// this one.
		PasswordOverride.REQUIRED = false;

		// The two refusal codes stop the link and throw with their own message. Of the rest, one
		// code asks for a machine password, one admits without one, and any other value is treated
		// as an out-of-sync stream.
		if (ret == 1430580991)
		{
			try
			{
				s.stop();
			}
			catch (Exception e)
			{}

			gui.setStatus("This host has been banned",
					"The remote machine has deliberately refused this connection as this host is disallowed in the server's connection rules");
			throw new Exception("This host has been banned");
		}
		else if (ret == -1091846421)
		{
			try
			{
				s.stop();
			}
			catch (Exception e)
			{}

			gui.setStatus("To prevent malicious attacks this host must wait before the server will allow it to try to connect again",
					"To prevent malicious attacks this host must wait before the server will allow it to try to connect again");
			throw new Exception("To prevent malicious attacks this host must wait before the server will allow it to try to connect again");
		}
		// Reached only when neither refusal code matched, since both of those branches throw.
		if (ret == -572662307)
		{
			PasswordOverride.REQUIRED = true;
		}
		else if (ret != -4517462)
		{
			try
			{
				s.stop();
			}
			catch (Exception e)
			{}

			gui.setStatus("Out of sync socket - please try again",
					"This is a temporary problem - please try to connect to the server again now");
			throw new Exception("out of sync socket");
		}

		// A stored MACHINEPASS is used once and then cleared; otherwise the user is prompted and
		// the answer is stored. So the first connection prompts, the next reuses the stored value,
		// and the one after that prompts again.
		if (PasswordOverride.REQUIRED)
		{
			if (SimpleDesktop.MACHINEPASS != null)
			{
				PasswordOverride.PASSWORD = SimpleDesktop.MACHINEPASS;
				SimpleDesktop.MACHINEPASS = null;
			}
			else
			{
				PasswordOverride.PASSWORD = gui.requestMachinePassword();
				SimpleDesktop.MACHINEPASS = PasswordOverride.PASSWORD;
			}
		}

		gui.setProgress(P++);
		// The server must answer the requested count with one fixed acknowledgement; anything else
		// ends the attempt.
		StreamUtils.writeInt(fout, REAL_SOCKET_COUNT);
		fout.flush();

		ret = StreamUtils.readInt(fin);

		if (ret != -286348613)
		{
			try
			{
				s.stop();
			}
			catch (Exception e)
			{}

			gui.setStatus("Asked for too many sockets - server is too old",
			                          "This remote machine you are trying to connect to is running too old a version of SimpleDesktop.  You should update the remote machine's server or download a compatible client from the server using a web browser.");
			throw new Exception("requested too many sockets");
		}

		gui.setProgress(P++);

		ret = StreamUtils.readInt(fin);

		// Only this one reply value turns encryption on; every other value turns it off for the
		// whole session.
		if (ret == -17895697)
		{
			encryption_on = true;
		}
		else
		{
			encryption_on = false;
		}

		gui.setProgress(P++);

		// Placeholder rows of length one; verifySocket replaces every row with a decrypted key.
		blowfish_keys = new byte[REAL_SOCKET_COUNT * 2][1];

		// The order must match the server: user check, then key exchange, then password.
		// verifyPassword encrypts with the cipher that verifySocket creates.
		verifyUser(fout, fin, username);

		verifySocket(fout, fin);

		verifyPassword(fout, fin, password);

		// One value means the server's license is corrupt and aborts the attempt. The two
		// evaluation ints are read in every other case to keep the stream aligned, but the wait
		// dialog appears only when the status is not the fully licensed value.
		int MAYBE = StreamUtils.readInt(fin);
		if (MAYBE == -295244186)
		{
			throw new Exception("Server has corrupt license");
		}

		int eval_uses = StreamUtils.readInt(fin);
		int eval_wait = StreamUtils.readInt(fin);

		if (MAYBE != 516824782)
		{
			gui.doLicenseWait(eval_uses, eval_wait);
		}

		// One more int is read to keep channel 0 in step with the server.
		MAYBE = StreamUtils.readInt(fin);

		gui.setProgress(P++);

		ChunkFilter low_priority = Util.low_priority;
		ChunkFilter med_priority = Util.med_priority;
		ChunkFilter high_priority = Util.high_priority;

		// Channel numbers are fixed by the order of the blocks below and must match the server's
		// order. SERVER_N goes up by one after each pair, reaching 12 after port redirection.
		SERVER_N = 0;

		input_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                          blowfish_keys, high_priority);
		input_reader = nextReader(mxin, SERVER_N, encryption_on,
		                          blowfish_keys, high_priority);

		SERVER_N++;

		// Each sub-controller starts reading its channel as soon as it is created, so replies that
		// arrive while later channels are still being set up are already handled.
		input_controller = new InputController(this, gui, input_reader);
		input_controller.start();

		screen_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                           blowfish_keys, high_priority);
		screen_reader = nextReader(mxin, SERVER_N, encryption_on,
		                           blowfish_keys, high_priority);

		SERVER_N++;

		screen_controller = new ScreenController(this, gui, screen_reader);
		screen_controller.start();

		clipboard_writer = nextWriter(mxout, SERVER_N, encryption_on, blowfish_keys, low_priority);
		clipboard_reader = nextReader(mxin, SERVER_N, encryption_on, blowfish_keys, low_priority);

		SERVER_N++;

		clip_controller = new ClipboardController(this, gui, clipboard_reader, clipboard_writer);
		clip_controller.start();

		chat_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, med_priority);
		chat_reader = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, med_priority);

		SERVER_N++;

		ChatController chat_controller = new ChatController(this, gui, chat_reader, chat_writer);
		chat_controller.start();

		wboard_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                           blowfish_keys, low_priority);
		wboard_reader = nextReader(mxin, SERVER_N, encryption_on,
		                           blowfish_keys, low_priority);

		SERVER_N++;

		WhiteboardController wboard_controller = new WhiteboardController(this, gui, wboard_reader, wboard_writer);
		wboard_controller.start();

		ftp_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                        blowfish_keys, high_priority);
		ftp_reader = nextReader(mxin, SERVER_N, encryption_on,
		                        blowfish_keys, high_priority);

		SERVER_N++;

		ftp_writer1 = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, low_priority);
		ftp_reader1 = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, low_priority);

		SERVER_N++;

		ftp_writer2 = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, low_priority);
		ftp_reader2 = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, low_priority);

		SERVER_N++;

		ftp_writer3 = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, high_priority);
		ftp_reader3 = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, high_priority);

		SERVER_N++;

		ftp_writer4 = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, high_priority);
		ftp_reader4 = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, high_priority);

		SERVER_N++;

		// FTPController receives all five file-transfer pairs: channel 5 and channels 8 and 9 at
		// high priority, channels 6 and 7 at low priority.
		ftp_controller = new FTPController(this, gui, ftp_reader, ftp_writer,
		                                   ftp_reader1, ftp_writer1,
		                                   ftp_reader2, ftp_writer2,
		                                   ftp_reader3, ftp_writer3,
		                                   ftp_reader4, ftp_writer4);
		ftp_controller.start();

		cmds_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, med_priority);
		cmds_reader = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, med_priority);

		SERVER_N++;

		cmds_controller = new AsyncCommandsController(this, gui, cmds_reader, cmds_writer);
		cmds_controller.start();

		port_writer = nextWriter(mxout, SERVER_N, encryption_on,
		                         blowfish_keys, med_priority);
		port_reader = nextReader(mxin, SERVER_N, encryption_on,
		                         blowfish_keys, med_priority);

		SERVER_N++;

		System.out.println("[Controller] All channels OK " + SERVER_N);

		// Gets the last pair, channel 11. The add and remove redirection methods at the end of the
		// class go through this object.
		port_controller = new PortRedirectController(this, gui, port_reader, port_writer);

		// Both lists are replaced together under the lock that DataWriter also takes, so it never
		// sees them out of step. Messages queued in an earlier session are dropped.
		synchronized (msg_out_lock)
		{
			msg_wrt_buffer = new ArrayList();
			msg_out_buffer = new ArrayList();
		}

		// These preferences go out as remote commands, so they must come after cmds_controller
		// exists. When a property is unset the defaults are false, false and true.
		try
		{
			setBackgroundImageState(StaticProperties.getBooleanProp
									(StaticProperties.PROP_BGSTATE,false));
		}
		catch (Exception e)
		{}

		try
		{
			setAeroEffectsState(StaticProperties.getBooleanProp
									(StaticProperties.PROP_AEROSTATE,false));
		}
		catch (Exception e)
		{}

		try
		{
			setUseHardwareAcceleration(StaticProperties.getBooleanProp
									(StaticProperties.PROP_USEHWACCEL,true));
		}
		catch (Exception e)
		{}

		gui.setStatus(SimpleDesktop.DEFLANG.getString("REQUESTING_REMOTE_SCREEN"),
				SimpleDesktop.DEFLANG.getString("REQUESTING_REMOTE_SCREEN_DETAILS"));

		gui.connected();

		gui.setProgress(P++);
		gui.setStatus(SimpleDesktop.DEFLANG.getString("SUCCESSFULLY_CONNECTED"),
				SimpleDesktop.DEFLANG.getString("SUCCESSFULLY_CONNECTED_DETAILS"));
		gui.setConnected(true, ip);
	}

	/**
	 * Sends the name in ISO-8859-1. One reply accepts it, two replies give specific IOException
	 * messages, and any other value gives "Bad User".
	 */
	private void verifyUser(OutputStream fout, InputStream fin, String username) throws IOException
	{
		StreamUtils.writeStringISO88591(fout, username);
		fout.flush();

		int response = StreamUtils.readInt(fin);

		if (response == 287484603)
		{
			;
		}
		else if (response == -1146478063)
		{
			throw (new IOException("Invalid Username"));
		}
		else if (response == -859037167)
		{
			throw (new IOException("User not allowed"));
		}
		else
		{
			throw (new IOException("Bad User"));
		}
	}

	/**
	 * The entropy thread is told to stop right after it starts, so the join returns after at most
	 * one 500 ms sleep. After that the server's two strings are read and discarded, the client's
	 * public key is sent in two parts, and RSA-wrapped keys are read with a cap of 5,000,000 bytes
	 * each.
	 */
	private void verifySocket(OutputStream fout, InputStream fin) throws IOException
	{
		if (this.seed == null)
		{
			this.entropyprogress_thread.die = false;
			Thread t = new Thread(this.entropyprogress_thread);
			t.start();

			this.entropyprogress_thread.die = true;

			try
			{
				t.join();
			}
			catch (Exception e)
			{}
		}

		StreamUtils.readNStringUTF8(fin, 100000);
		StreamUtils.readNStringUTF8(fin, 100000);

		String[] pub_key = SecurityUtil.getMyPublicKey();

		StreamUtils.writeStringUTF8(fout, pub_key[0]);
		StreamUtils.writeStringUTF8(fout, pub_key[1]);
		fout.flush();

		RSADecryptor rsa_dec = SecurityUtil.getMyRSADecryptor();

		byte[] enc_blowfish = StreamUtils.readNBytes(fin, 5000000);
		// The first unwrapped key becomes the session cipher; the per-channel keys come after it
		// on the stream.
		blowfish_key = rsa_dec.decrypt(enc_blowfish);

		blowfish = new Blowfish();
		blowfish.init(blowfish_key);

		int sum = 0;

		// one RSA-wrapped key per multiplexed stream
		for (int i = 0; i < blowfish_keys.length; i++)
		{
			// blowfish_keys.length is 22 here, so exactly 22 more wrapped keys must follow, one
			// for each index.
			enc_blowfish = StreamUtils.readNBytes(fin, 5000000);

			blowfish_keys[i] = rsa_dec.decrypt(enc_blowfish);

			sum = 0;

			for (int z = 0; z < blowfish_keys[i].length; z++)
			{
				sum += blowfish_keys[i][z];
			}
		}
	}

	/**
	 * When a password is required, its UTF-8 bytes are encrypted with the session cipher and sent;
	 * otherwise a single zero byte is sent, so the server always gets one byte block. Only one
	 * reply code counts as success.
	 */
	private void verifyPassword(OutputStream fout, InputStream fin, String password) throws IOException
	{
		if (PasswordOverride.REQUIRED)
		{
			byte[] hashb = PasswordOverride.PASSWORD.getBytes("UTF8");
			byte[] encb = blowfish.encryptSecure(hashb, 0, hashb.length, true);
			StreamUtils.writeBytes(fout, encb);
			fout.flush();
		}
		else
		{
			StreamUtils.writeBytes(fout, new byte[1]);
			fout.flush();
		}

		int response = StreamUtils.readInt(fin);

		if (!(response == -1412623820))
		{
			throw (new IOException("Invalid Password"));
		}
	}

	/**
	 * Each close step has its own try block, so a null or failing socket does not stop the server
	 * socket from closing or the final status from showing.
	 */
	public void closeConnection()
	{
		try
		{
			gui.setStatus("Closing connection", null);
		}
		catch (Exception e)
		{}

		try
		{
			socket.stop();
		}
		catch (Exception e)
		{
			System.out.println("Ignored problem (" + e + ") closing connection:");
		}

		try
		{
			ssocket.close();
		}
		catch (Exception e)
		{
			System.out.println("Ignored problem (" + e + ") closing connection:");
		}

		socket = null;
		ssocket = null;

		gui.setStatus(SimpleDesktop.DEFLANG.getString("CONNECTION_CLOSED"),
				SimpleDesktop.DEFLANG.getString("CONNECTION_CLOSED_DETAILS"));
	}

	/**
	 * The GUI is marked disconnected before the link is stopped, so the GUI updates even if
	 * stopping throws.
	 */
	public void clearConnection()
	{
		gui.setConnected(false, "");

		try
		{
			socket.stop();
		}
		catch (Exception e)
		{
			System.out.println("Ignored problem (" + e + ") closing connection:");
			e.printStackTrace();
		}

		socket = null;
	}

	public void setEncoding(int enc)
	{
		this.enc = enc;
	}

	public void setFiltering(int fil)
	{
		this.fil = fil;
	}

	public void setCompression(int comp)
	{}

	public void setColourDepth(int depth)
	{
		coldepth = depth;
	}

	/**
	 * Clamps to 1 to 5000 after casting to int: 10000 becomes 5000 and 0 becomes 1. The upper
	 * bound keeps the value inside the 14 bits used by the packed screen request.
	 */
	public void setUpdateDelay(long delay)
	{
		updelay = Math.max(1, Math.min(5000, (int) delay));
	}

	public int getUpdateDelay()
	{
		return updelay;
	}

	/**
	 * A screen resend is requested only when the scale actually changes.
	 */
	public void setScaling(int scal)
	{
		if (this.scal != scal)
		{
			this.scal = scal;
			requestScreenResend();
		}
		else
		{
			this.scal = scal;
		}
	}

	/**
	 * Switches the file-transfer slowdown in FTPUtil on or off for the whole process, then sends
	 * the setting from its own thread, because the screen channel may not exist yet.
	 */
	public void setContinuousRequestScreen(boolean b)
	{
		continuous_request = b;

		if (continuous_request == true)
		{
			FTPUtil.SLOW_DOWN_FOREVER();
		}
		else
		{
			FTPUtil.SPEED_UP_FOREVER();
		}

		new ContinuousScreenRequest(this, b).start();
	}

	static class ContinuousScreenRequest extends Thread
	{
		Message m;
		final Controller controller;

		public ContinuousScreenRequest(final Controller controller, boolean b)
		{
			this.controller = controller;
			m = new Message(SCREEN_CONTINUOUS);
			m.append(b);
		}

		/**
		 * Polls every 100 ms for up to 30 seconds for the screen channel. After the timeout it
		 * still tries the write; a null writer then fails and the stack trace is printed.
		 */
		public void run()
		{
			long timeout = System.currentTimeMillis() + 30000;

			while (controller.screen_writer == null)
			{
				try
				{
					Thread.sleep(100);
				}
				catch (Exception e)
				{}

				if (System.currentTimeMillis() > timeout)
				{
					break;
				}
			}

			try
			{
				controller.screen_writer.write(m);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public void optimizeConnection()
	{
	}

	int FLUSH_COUNTER = 0;

	/**
	 * Discards flush replies whose first field is not n. Each wait lasts up to 10 seconds, and a
	 * null result means that wait timed out, which ends the loop with an exception.
	 */
	private void waitForFlush(int n) throws Exception
	{
		Integer flushPacket = new Integer(n);
		Message flushret = null;

		do
		{
			flushret = screen_controller.waitForScreenFlush(10000);
		} while (flushret != null && !flushret.get(0).equals(flushPacket));


		if (flushret == null)
		{
			throw new Exception("timed out");
		}
	}

	/**
	 * The counter gives every flush a distinct number, so waitForFlush can match the reply to this
	 * request.
	 */
	private void doScreenFlush() throws Exception
	{
		int n = FLUSH_COUNTER++;

		Message flush = new Message(SCREEN_FLUSH);
		flush.append(n);

		screen_writer.write(flush);

		waitForFlush(n);
	}

	/**
	 * The ordinary request comes first and may be skipped by the 200 ms throttle. The
	 * SCREEN_RESEND message is sent whenever the screen channel exists.
	 */
	public void requestScreenResend()
	{
		try
		{
			requestScreen();
		}
		catch (Exception e)
		{}

		if (screen_writer == null)
		{
			return;
		}

		try
		{
			Message cls = new Message(SCREEN_RESEND);
			screen_writer.write(cls);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Starts a new thread only when none is alive. Changes made while a thread is running are
	 * covered by that thread's second request, 300 ms later.
	 */
	public void notifyGrabRectangleHasChanged()
	{
		boolean startNewThread = false;

		if (grThread == null)
		{
			startNewThread = true;
		}
		else
		{
			startNewThread = !grThread.isAlive();
		}

		if (gui != null && startNewThread)
		{
			grThread = new GrabRectangleChangeThread(this);
			grThread.start();
		}
	}

	Object grScreenRequest_LOCK = new Object();
	GrabRectangleChangeThread grThread = null;

	static class GrabRectangleChangeThread extends Thread
	{
		final Controller controller;

		GrabRectangleChangeThread(final Controller controller)
		{
			this.controller = controller;
		}

		/**
		 * Sends two forced requests 300 ms apart. Force bypasses the 200 ms throttle, and the
		 * second request sends the rectangle as it stands after a burst of changes. The lock keeps
		 * two threads from interleaving their requests.
		 */
		public void run()
		{
			synchronized (controller.grScreenRequest_LOCK)
			{
				Rectangle rect = controller.gui.getGrabRectangle();
				controller.requestScreen(rect.x, rect.y, rect.width, rect.height, true);
			}

			try
			{
				Thread.sleep(300);
			}
			catch (Exception e)
			{}

			synchronized (controller.grScreenRequest_LOCK)
			{
				Rectangle rect = controller.gui.getGrabRectangle();
				controller.requestScreen(rect.x, rect.y, rect.width, rect.height, true);
			}
		}
	}

	public void requestScreen()
	{
		Rectangle rect = gui.getGrabRectangle();
		requestScreen(rect.x, rect.y, rect.width, rect.height);
	}

	long lastScreenGrabRequest = 0;

	public void requestScreen(int x, int y, int w, int h)
	{
		requestScreen(x, y, w, h, false);
	}

	/**
	 * Skips requests made within 200 ms of the last one unless force is set. Coordinates are
	 * scaled to the remote side: with scal 151, the rectangle (10,20,100,50) is sent as
	 * (20,40,200,100). Before writing, the latest mouse position is sent, unless real mouse input
	 * happened within the last 250 ms.
	 */
	public void requestScreen(int x, int y, int w, int h, boolean force)
	{
		if (screen_writer == null)
		{
			return;
		}

		if (System.currentTimeMillis() - lastScreenGrabRequest < 200 && !force)
		{
			return;
		}

		lastScreenGrabRequest = System.currentTimeMillis();

		try
		{
			Message m = new Message(SCREEN_REQUEST);

			if (scal == 151)
			{
				x *= 2;
				y *= 2;
				w *= 2;
				h *= 2;
			}
			else if (scal == 152)
			{
				x *= 4;
				y *= 4;
				w *= 4;
				h *= 4;
			}

			// In the packed form x and y share one int and so do w and h, so each value must fit
			// in 0 to 65535, or it would spill into its partner's 16 bits.
			if (CentralDebugging.SCR_USE_MINIMAL_ENCODING)
			{
				// pack the request into three ints
				int tmp = (x << 16) | y;
				m.append(tmp);

				tmp = (w << 16) | h;
				m.append(tmp);

				// With the defaults enc 3, fil 52, comp 105, scal 150, coldepth 8 and updelay 83,
				// the steps give 14, 117, 468, 119816 and finally 1963065427.
				tmp = (enc << 2) | (fil - 50);
				tmp = (tmp << 3) | (comp - 100);

				tmp = (tmp << 2) | (scal - 150);

				tmp = (tmp << 8) | coldepth;
				tmp = (tmp << 14) | updelay;

				m.append(tmp);
			}
			else
			{
				m.append(x);
				m.append(y);

				m.append(w);
				m.append(h);

				m.append(enc);

				m.append(fil);

				m.append(comp);

				m.append(scal);

				m.append(coldepth);

				m.append(updelay);
			}

			sendMouseMoveIfNecessary(false);

			screen_writer.write(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Returns true once the message is queued. The actual write happens later, in
	 * BatchInputWriter.
	 */
	public boolean sendInputSync(int syncNumber)
	{
		if (input_writer == null)
		{
			return false;
		}

		try
		{
			Message m = new Message(INPUT_SYNC);
			m.append(syncNumber);
			bufferInput(m);
			return true;
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}

		return false;
	}

	/**
	 * The on state is sent as the int 1 or 0.
	 */
	public void sendLockingKey(int code, boolean on)
	{
		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(LOCKING_KEY);
			m.append(code);

			if (on)
			{
				m.append(1);
			}
			else
			{
				m.append(0);
			}

			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	public void ignoreCurrentClipboard()
	{
		if (clip_controller != null)
		{
			clip_controller.ignoreCurrentClipboard();
		}
	}

	public boolean sendClipboardAndPaste()
	{
		if (clip_controller != null)
		{
			return clip_controller.sendClipboardAndPaste();
		}

		return false;
	}

	/**
	 * Runs on its own thread so the caller does not wait for the transfer; nothing happens if no
	 * clipboard controller exists yet.
	 */
	public void sendFilesAndPaste(List files)
	{
		new FileSendPaste(this, files).start();
	}

	public boolean sendClipboard()
	{
		if (clip_controller != null)
		{
			return clip_controller.sendClipboard();
		}

		return false;
	}

	public void fetchClipboard()
	{
		new ClipFetch(this).start();
	}

	static class FileSendPaste extends Thread
	{
		List files;
		final Controller controller;

		public FileSendPaste(final Controller controller, List files)
		{
			this.controller = controller;
			this.files = files;
		}

		public void run()
		{
			if (controller.clip_controller != null)
			{
				controller.clip_controller.sendFilesAndPaste(files);
			}
		}
	}

	static class ClipFetch extends Thread
	{
		final Controller controller;

		ClipFetch(final Controller controller)
		{
			this.controller = controller;
		}

		public void run()
		{
			if (controller.clip_controller != null)
			{
				controller.clip_controller.fetchClipboard();
			}
		}
	}

	/**
	 * The uninstall command is nested inside an elevation request. ElevationAndRunListener sends
	 * the nested command only after the remote side confirms elevation.
	 */
	public void requestSimpleGatewayUninstallation()
	{
		try
		{
			// First, wrap this in an elevation request
			Message elevationWrapper = new Message(CMD_ELEVATION);

			Message m = new Message(CMD_SG_UNINSTALL);
			elevationWrapper.append(m);

			String message = SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_SESSION") + "...";

			try
			{
				gui.setStatus(message, null);
			}
			catch (Exception e)
			{}

			doAsyncRemoteCommand(new ElevationAndRunListener(new SimpleGatewayUninstallationListener(), message),
			                     elevationWrapper);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void sendElevateMouseMove()
	{
		sendElevateMouseMove(null, null);
	}

	/**
	 * The no-argument form sends null credentials.
	 */
	public void sendElevateMouseMove(String username, String password)
	{
		try
		{
			Message m = new Message(CMD_ELEVATE_MOUSE_MOVER);
			m.append(username);
			m.append(password);

			try
			{
				gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_ELEVATION") + "...", null);
			}
			catch (Exception e)
			{}

			doAsyncRemoteCommand(new ElevationListener(), m);
		}
		catch (Throwable e)
		{}
	}

	/**
	 * Handles either a process result or an error reply; any other message type is ignored.
	 */
	class ElevationListener implements CommandResponseListener
	{
		public void response(Message m)
		{
			if (m.getType() == CMD_ELEVATE_MOUSE_MOVER)
			{
				// The first item of the reply is a nested Message that holds the process result.
				ProcessOutputUtil.ProcessResult result = ProcessOutputUtil.ProcessResult.fromMessage(
						(Message) m.get(0));
				System.out.println(result);

				if (result.isOK())
				{
					gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_OK"), null);
				}
				else if (result.isError())
				{
					if (result.logErrors != null && result.logErrors.length() > 0)
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								result.logErrors,
								SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}
					else
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
								SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}
				}
				else
				{
					gui.setStatus("", null);
				}
			}
			else if (m.getType() == CMD_ERROR)
			{
				String message = m.get(0) + "";
				String stacktrace = m.get(1) + "";

				System.out.println("Error requesting elevation - " + message);
				System.out.println(stacktrace);

				GlassOptionPane.showErrorDialog(gui.getParentFrame(),
						message,
						SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
						ImageLoader.getImageIcon("images/48/general/error.png"));

				gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"), null);

			}
		}
	}

	/**
	 * Sends the gateway settings as the bytes returned by config.save(true), nested inside an
	 * elevation request like the uninstall command.
	 */
	public void requestSimpleGatewayInstallation(SimpleGatewayConfig config)
	{
		try
		{
			// First, wrap this in an elevation request
			Message elevationWrapper = new Message(CMD_ELEVATION);

			Message m = new Message(CMD_SG_INSTALL);

			byte[] cbytes = config.save(true);
			m.append(cbytes);

			elevationWrapper.append(m);

			String message = SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_SESSION") + "...";

			try
			{
				gui.setStatus(message, null);
			}
			catch (Exception e)
			{}

			doAsyncRemoteCommand(new ElevationAndRunListener(new SimpleGatewayInstallationListener(), message),
			                     elevationWrapper);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Drives elevation as a loop. An elevation reply sends the nested command to the secondary
	 * listener; a credentials request shows a dialog and resends the elevation with this same
	 * listener; an error shows a dialog. So the loop repeats until success, error or cancel.
	 */
	class ElevationAndRunListener implements CommandResponseListener
	{
		private CommandResponseListener secondaryListener;
		private String contentGUIMessage;

		public ElevationAndRunListener(CommandResponseListener secondaryListener, String contentGUIMessage)
		{
			this.secondaryListener = secondaryListener;
			this.contentGUIMessage = contentGUIMessage;
		}

		public void response(Message m)
		{
			if (m.getType() == CMD_ELEVATION)
			{
				System.out.println("[Controller] Elevation OK - sending secondary message");

				gui.setStatus(contentGUIMessage, null);

				// The remote side sends back the nested command inside the elevation reply, and
				// that is what is run.
				Message contentMessage = (Message) m.get(0);

				doAsyncRemoteCommand(secondaryListener, contentMessage);
			}
			else if (m.getType() == CMD_NEEDS_CREDENTIALS)
			{
				// remote side needs administrator credentials
				ElevationGlassDialog dialog = new ElevationGlassDialog(
						(RootPaneContainer) gui.getParentFrame().getRootPane().getParent(),
						SimpleDesktop.DEFLANG.getString("ADMINISTRATOR"));

				String username, password;

				username = dialog.getUName();
				password = dialog.getPass();

				// The user cancelled, which means no remote prompt and no username, so the status
				// is cleared and nothing is sent.
				if (!dialog.mustPromptRemote() && username == null)
				{
					gui.setStatus("", null);
					return;
				}

				try
				{
					Message contentMessage = (Message) m.get(0);
					m = new Message(CMD_ELEVATION);
					m.append(contentMessage);

					// then append the credentials to the elevation request
					m.append(dialog.mustPromptRemote());
					// The rebuilt request holds, in order, the nested command, the remote-prompt
					// flag, the username and the password; the remote side reads these positions.
					m.append(username);
					m.append(password);

					try
					{
						gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_ELEVATION") + "...", null);
					}
					catch (Exception e)
					{}

					doAsyncRemoteCommand(this, m);
				}
				catch (Throwable e)
				{}
			}
			else if (m.getType() == CMD_ERROR)
			{
				// The error payload is either a message string followed by a stack trace, or a
				// nested process-result Message.
				if (m.get(0) instanceof String)
				{
					String message = m.get(0) + "";
					String stacktrace = m.get(1) + "";

					System.out.println("Error requesting elevation - " + message);
					System.out.println(stacktrace);

					GlassOptionPane.showErrorDialog(gui.getParentFrame(),
							message,
							SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
							ImageLoader.getImageIcon("images/48/general/error.png"));
				}
				else
				{
					ProcessOutputUtil.ProcessResult result = ProcessOutputUtil.ProcessResult.fromMessage(
							(Message) m.get(0));

					if (result.logErrors != null && result.logErrors.length() > 0)
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								result.logErrors,
								SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}
					else
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
								SimpleDesktop.DEFLANG.getString("REQ_ELEVATION_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}
				}

				gui.setStatus("", null);
			}
		}
	}

	/**
	 * Handles the reply to the install command itself, which arrives after elevation has
	 * succeeded.
	 */
	class SimpleGatewayInstallationListener implements CommandResponseListener
	{
		public void response(Message m)
		{
			if (m.getType() == CMD_SG_INSTALL)
			{
				ProcessOutputUtil.ProcessResult result = ProcessOutputUtil.ProcessResult.fromMessage(
						(Message) m.get(0));
				System.out.println(result);

				if (result.isOK())
				{
					gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_OK"), null);
				}
				else if (result.isError())
				{
					if (result.logErrors != null && result.logErrors.length() > 0)
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								result.logErrors,
								SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}
					else
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_ERROR"),
								SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}

					gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_ERROR"), null);
				}
				else
				{
					gui.setStatus("", null);
				}
			}
			else if (m.getType() == CMD_ERROR)
			{
				String message = m.get(0).toString();
				String stacktrace = m.get(1).toString();

				System.out.println("Error installing SG - " + message);
				System.out.println(stacktrace);

				GlassOptionPane.showErrorDialog(gui.getParentFrame(),
						message,
						SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_ERROR"),
						ImageLoader.getImageIcon("images/48/general/error.png"));

				gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_ERROR"), null);
			}
		}
	}

	/**
	 * Like the install listener, but the error text is prefixed with the localized uninstall-error
	 * label.
	 */
	class SimpleGatewayUninstallationListener implements CommandResponseListener
	{
		public void response(Message m)
		{
			System.out.println("[Controller] SimpleGatewayUninstallationListener received a response.");

			if (m.getType() == CMD_SG_UNINSTALL)
			{
				ProcessOutputUtil.ProcessResult result = ProcessOutputUtil.ProcessResult.fromMessage(
						(Message) m.get(0));
				System.out.println(result);

				if (result.isOK())
				{
					gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_OK"), null);
				}
				else if (result.isError())
				{
					if (result.logErrors != null && result.logErrors.length() > 0)
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR") + ": " +
								result.logErrors,
								SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}
					else
					{
						GlassOptionPane.showErrorDialog(gui.getParentFrame(),
								SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR"),
								SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR"),
								ImageLoader.getImageIcon("images/48/general/error.png"));
					}

					gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR"), null);
				}
				else
				{
					gui.setStatus("", null);
				}
			}
			else if (m.getType() == CMD_ERROR)
			{
				String message = m.get(0).toString();
				String stacktrace = m.get(1).toString();

				System.out.println("Error uninstalling SG - " + message);
				System.out.println(stacktrace);

				GlassOptionPane.showErrorDialog(gui.getParentFrame(),
						SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR") + ": " + message,
						SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR"),
						ImageLoader.getImageIcon("images/48/general/error.png"));

				gui.setStatus(SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_ERROR"), null);
			}
		}
	}

	/**
	 * Goes out on the input channel as part of the next input batch.
	 */
	public void requestDuplicateBackConnection()
	{
		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(DUPLICATE_BACK_CONNECTION);
			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * The display settings below go out as remote commands whose replies are ignored.
	 */
	public void setBackgroundImageState(boolean enabled)
	{
		System.out.println("Setting bg image to " + enabled);

		Message m = new Message(CMD_BACKGROUND_IMAGE);
		m.append(enabled);

		doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
	}

	public void setAeroEffectsState(boolean enabled)
	{
		System.out.println("Setting aero effects to " + enabled);

		Message m = new Message(CMD_AERO);
		m.append(enabled);

		doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
	}

	public void setHardwareAccelerationState(boolean enabled)
	{
		System.out.println("Setting hw accel to " + enabled);

		Message m = new Message(CMD_HW_ACCEL_STATE);
		m.append(enabled);

		doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
	}

	public void setUseHardwareAcceleration(boolean useIt)
	{
		System.out.println("Setting use hw accel to " + useIt);

		Message m = new Message(CMD_USE_HW_ACCEL);
		m.append(useIt);

		doAsyncRemoteCommand(new IgnoredCommandResponseListener(), m);
	}

	/**
	 * Only an error reply is reported; a successful reboot gives no status.
	 */
	public void sendRemoteReboot(boolean safeModeIfPossible)
	{
		System.out.println("Sending remote reboot request (safe mode=" + safeModeIfPossible + ")");

		Message m = new Message(CMD_REBOOT);
		m.append(safeModeIfPossible);

		doAsyncRemoteCommand(new RebootCommandResponseListener(), m);
	}

	class RebootCommandResponseListener implements CommandResponseListener
	{
		public void response(Message m)
		{
			if (m.getType() == CMD_ERROR)
			{
				gui.setStatus("Reboot Failed: administrator privileges required.", null);
			}
		}
	}

	/**
	 * A null input writer is used as the test for no connection, even though the command itself
	 * goes through the command channel under elevation.
	 */
	public void sendControlAltDelete()
	{
		if (input_writer == null)
		{
			return;
		}

		try
		{
			doElevatedAsyncRemoteCommand(null,
					new Message(CMD_CTRL_ALT_DEL),
					SimpleDesktop.DEFLANG.getString("SEND_CTRL_ALT_DEL"));
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	class CadResponseListener implements CommandResponseListener
	{
		public void response(Message m)
		{
			SimpleDesktop.DEFLANG.getString("DONE");
		}
	}

	/**
	 * Queued on the input channel like the other input events.
	 */
	public void sendAllowWiggle(boolean allowed)
	{
		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(ALLOW_WIGGLE);
			m.append(allowed);
			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * A flat list that alternates a key item and its Integer modifiers. The key item is an Integer
	 * code for key downs or a one-character String for typed characters. Entries wait here until a
	 * key-up or mouse event flushes them.
	 */
	Object keyDowns_LOCK = new Object();
	ArrayList keyDowns = new ArrayList();

	public void sendKeyCharacter(char character, int mod, int id)
	{
		synchronized (keyDowns_LOCK)
		{
			keyDowns.add(new StringBuffer().append(character).toString());
			keyDowns.add(new Integer(mod));
		}
	}

	public void sendKeyDown(int code, int mod, int id)
	{
		synchronized (keyDowns_LOCK)
		{
			keyDowns.add(new Integer(code));
			keyDowns.add(new Integer(mod));
		}
	}

	private void reallySendKeyDown(int code, int mod)
	{
		if (CentralDebugging.SHOW_KEY_INPUT_CODES)
		{
			System.out.println("Sending key down: " + code);
		}

		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(KEY_DOWN);
			m.append(code);
			m.append(mod);
			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	private void reallySendKeyCharacter(String character, int mod)
	{
		if (CentralDebugging.SHOW_KEY_INPUT_CODES)
		{
			System.out.println("Sending key character: " + character);
		}

		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(KEY_CHARACTER);
			m.append(character);
			m.append(mod);
			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	private void flushAllBufferedKeys()
	{
		ArrayList tmp;

		synchronized (keyDowns_LOCK)
		{
			// The list is swapped under the lock and the old one is sent outside it, so new keys
			// can still be added while the old ones are sent.
			tmp = keyDowns;
			keyDowns = new ArrayList();
		}

		// entries are pairs of (key code or character, modifiers)
		for (int i = 0; i < tmp.size(); i += 2)
		{
			try
			{
				// A ClassCastException tells characters from codes. For example, ["a",0,65,1]
				// sends key character "a" with modifiers 0, then key down 65 with modifiers 1.
				reallySendKeyDown( (Integer) tmp.get(i), (Integer) tmp.get(i + 1));
			}
			catch (ClassCastException x)
			{
				reallySendKeyCharacter( (String) tmp.get(i), (Integer) tmp.get(i + 1));
			}
		}
	}

	public void sendKeyUp(int code, int mod, int id)
	{
		// Buffered key downs are flushed first so that they reach the remote side before this
		// key-up.
		flushAllBufferedKeys();

		if (CentralDebugging.SHOW_KEY_INPUT_CODES)
		{
			System.out.println("Sending key up: " + code);
		}

		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(KEY_UP);
			m.append(code);
			m.append(mod);
			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * 28 is binary 11100, so only bits 2 to 4 of the button mask are passed on: for example,
	 * buttons 17 is sent as 16.
	 */
	private final int LEGAL_BUTTON_MASK = 28;

	/**
	 * Sends the rotation, two sync offsets taken from input_controller for the same timestamp, and
	 * zero coordinates. It also marks this as real mouse input, which holds back automatic
	 * position updates for 250 ms.
	 */
	public void sendMouseWheel(int clicksRotation)
	{
		flushAllBufferedKeys();

		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(MOUSE_WHEEL);
			m.append(clicksRotation);

			long t = System.currentTimeMillis();

			m.append(input_controller.getSyncOffset(t, 0));
			m.append(input_controller.getSyncOffset(t, 1));
			m.append(0);
			m.append(0);

			sendMouseMoveIfNecessary(true);

			bufferInput(m);
		}
		catch (NullPointerException t)
		{
			t.printStackTrace();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void sendMouseDown(int x, int y, int buttons, int nativebutton)
	{
		flushAllBufferedKeys();

		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(MOUSE_DOWN);
			m.append(buttons & LEGAL_BUTTON_MASK);
			m.append(nativebutton);

			long t = System.currentTimeMillis();

			m.append(input_controller.getSyncOffset(t, 0));
			m.append(input_controller.getSyncOffset(t, 1));
			m.append(x);
			m.append(y);

			sendMouseMoveIfNecessary(true);

			bufferInput(m);
		}
		catch (NullPointerException t)
		{
			t.printStackTrace();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public void sendMouseUp(int x, int y, int buttons, int nativebutton)
	{
		flushAllBufferedKeys();

		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(MOUSE_UP);
			m.append(buttons & LEGAL_BUTTON_MASK);
			m.append(nativebutton);

			long t = System.currentTimeMillis();

			m.append(input_controller.getSyncOffset(t, 0));
			m.append(input_controller.getSyncOffset(t, 1));

			m.append(x);
			m.append(y);

			sendMouseMoveIfNecessary(true);

			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * The last known pointer position and when it changed. Comparing the two timestamps stops the
	 * same position from being sent twice.
	 */
	long currentLocLastSent = -1;
	long currentLocLastUpdated = 0;
	int currentLocX = 0;
	int currentLocY = 0;

	public void setCurrentMouseLocation(int x, int y)
	{
		currentLocX = x;
		currentLocY = y;
		currentLocLastUpdated = System.currentTimeMillis();
	}

	Object lastMouseInput_LOCK = new Object();
	long lastMouseInput = 0;

	/**
	 * Real input records the time and always goes on. Other calls return if real input happened
	 * within the last 250 ms. A move is sent only when the position has changed since it was last
	 * sent.
	 */
	public void sendMouseMoveIfNecessary(boolean realInput)
	{
		synchronized (lastMouseInput_LOCK)
		{
			if (realInput)
			{
				lastMouseInput = System.currentTimeMillis();
			}
			else if (System.currentTimeMillis() < (lastMouseInput + 250))
			{
				return;
			}
		}

		if (currentLocLastUpdated != currentLocLastSent)
		{
			sendMouseMove(currentLocX, currentLocY);
			currentLocLastSent = currentLocLastUpdated;
		}
	}

	/**
	 * Scales like requestScreen: with scal 152, the point (5,7) is sent as (20,28).
	 */
	public void sendMouseMove(int x, int y)
	{
		if (input_writer == null)
		{
			return;
		}

		try
		{
			if (scal == 151)
			{
				x *= 2;
				y *= 2;
			}
			else if (scal == 152)
			{
				x *= 4;
				y *= 4;
			}

			Message m = new Message(MOUSE_MOVE);
			m.append(x);
			m.append(y);

			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Each remote file query below returns a fixed fallback on any failure, including having no
	 * connection: an empty list, "./", the root volume or "/".
	 */
	public String[] getRemoteClipboardFiles()
	{
		try
		{
			return ftp_controller.getRemoteClipboardFiles();
		}
		catch (Throwable t)
		{
			return new String[0];
		}
	}

	public String getRemoteTempDir()
	{
		try
		{
			return ftp_controller.getRemoteTempDir();
		}
		catch (Throwable t)
		{
			return new String("./");
		}
	}

	public String[] getRemoteVolumes()
	{
		try
		{
			return ftp_controller.getRemoteVolumes();
		}
		catch (Throwable t)
		{
			return new String[] {"/"};
		}
	}

	public String getRemoteSeparator()
	{
		try
		{
			return ftp_controller.getRemoteSeparator();
		}
		catch (Throwable t)
		{
			return "/";
		}
	}

	public FileEntry[] getRemoteDir(String path)
	{
		try
		{
			return ftp_controller.getRemoteDir(path);
		}
		catch (Throwable t)
		{
			return new FileEntry[0];
		}
	}

	/**
	 * Static, so whiteboard encoding is serialized across every Controller instance, not just this
	 * one.
	 */
	static Object wboard_computation_LOCK = new Object();

	/**
	 * Encodes each pixel's ARGB int as four bytes in row order, yielding twice per pixel. An
	 * 800x600 board gives 1,920,000 bytes before DataWriter compresses them. Any failure drops the
	 * message without notice.
	 */
	public void sendWhiteboard()
	{
		synchronized (wboard_computation_LOCK)
		{
			if (wboard_writer == null)
			{
				return;
			}

			try
			{
				BufferedImage wboard = gui.getWhiteboard();
				Message m = new Message(WHITEBOARD);

				// width
				m.append(wboard.getWidth());

				// height
				m.append(wboard.getHeight());

				int height = wboard.getHeight();
				int width = wboard.getWidth();
				int dat = 0;

				ByteArrayOutputStream bout = new ByteArrayOutputStream();

				for (int i = 0; i < height; i++)
				{
					for (int k = 0; k < width; k++)
					{
						dat = wboard.getRGB(k, i);

						try
						{
							Thread.yield();
						}
						catch (Exception e)
						{}

						StreamUtils.writeInt(bout, dat);

						try
						{
							Thread.yield();
						}
						catch (Exception e)
						{}
					}
				}

				m.append(bout.toByteArray());

				bufferMessage(m, wboard_writer);
			}
			catch (Throwable e)
			{
			}
		}
	}

	public void saveRemoteClipboard(File directory)
	{
		if (clipboard_writer == null)
		{
			return;
		}

		try
		{
			// save remote clipboard to this local dir
			Message m = new Message(CLIPBOARD_SAVE_REMOTE);
			// Only the absolute path string is sent; the clipboard data is written through the
			// clipboard channel's own handling.
			m.append(directory.getAbsolutePath());
			clipboard_writer.write(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	/**
	 * Goes out through the input batch, not the command channel, so it is delayed like any other
	 * input.
	 */
	public void runProgram(String program, String working_dir)
	{
		if (input_writer == null)
		{
			return;
		}

		try
		{
			Message m = new Message(RUN_PROGRAM);
			m.append(program);
			m.append(working_dir);
			bufferInput(m);
		}
		catch (NullPointerException e)
		{
		}
		catch (Throwable e)
		{
		}
	}

	private Object input_notifier = new Object();
	/**
	 * Time before which the queued batch must not be sent. Mouse presses push it forward so that a
	 * following release or move can share the batch.
	 */
	long batchUntil = 0;
	long nextMouseMove = 0;

	/**
	 * Key and other events set batchUntil to now. A mouse down sets it 200 ms ahead and a mouse up
	 * 150 ms ahead, so a press at t=1000 waits until after 1200 unless a later event pulls
	 * batchUntil back. With the debug flag on, moves are spaced at least 35 ms apart; with it off,
	 * a move leaves batchUntil unchanged. The writer is woken only when the batch is due now.
	 */
	private void bufferInput(Message m)
	{
		synchronized (input_out_lock)
		{
			int type = m.getType();

			boolean appendMessage = true;
			long tnow = System.currentTimeMillis();

			if (type == KEY_DOWN)
			{
				batchUntil = tnow;
			}
			else if (type == KEY_UP)
			{
				batchUntil = tnow;
			}
			else if (type == MOUSE_DOWN)
			{
				batchUntil = tnow + 200;
			}
			else if (type == MOUSE_UP)
			{
				batchUntil = tnow + 150;
			}
			else if (type == MOUSE_MOVE)
			{
				if (CentralDebugging.SCR_SEND_NOTHING_ON_NO_CHANGE)
				{
					if (tnow < nextMouseMove)
					{
						batchUntil = nextMouseMove;
					}
					else
					{
						batchUntil = tnow;

						nextMouseMove = tnow + 35;
					}
				}
			}
			else
			{
				batchUntil = tnow;
			}

			// a new mouse move replaces a pending one
			if (type == MOUSE_MOVE && input_out_buffer.size() > 0)
			{
				// Only the last queued message is checked, so a move that follows a click is
				// appended, not merged into an earlier move.
				Message previous = (Message) input_out_buffer.get(input_out_buffer.size() -
						1);

				if (previous.getType() == type)
				{
					input_out_buffer.set(input_out_buffer.size() - 1, m);
					appendMessage = false;
				}
			}

			if (appendMessage)
			{
				input_out_buffer.add(m);
			}

			if (batchUntil == tnow)
			{
				synchronized (input_notifier)
				{
					input_notifier.notifyAll();
				}
			}
		}
	}

	private void sendBatchedInputNow()
	{
		synchronized (input_out_lock)
		{
			// The strict comparison means a batch due in the current millisecond goes out on the
			// next pass, at most 20 ms later. The buffer is cleared even when the write fails, so
			// a failed batch is not resent.
			if (System.currentTimeMillis() > batchUntil &&
			    input_out_buffer.size() > 0)
			{
				Message batch = new Message(INPUT_BATCH);

				for (int i = 0; i < input_out_buffer.size(); i++)
				{
					Message m = (Message) input_out_buffer.get(i);
					batch.append(m);
				}

				try
				{
					input_writer.write(batch);
				}
				catch (Exception e)
				{}

				input_out_buffer.clear();
			}
		}
	}

	static class BatchInputWriter extends Thread
	{
		final Controller controller;

		BatchInputWriter(final Controller controller)
		{
			this.controller = controller;
		}

		/**
		 * Loops forever. It wakes on a notify from bufferInput or after 20 ms, whichever comes
		 * first.
		 */
		public void run()
		{
			while (true)
			{
				controller.sendBatchedInputNow();

				try
				{
					synchronized (controller.input_notifier)
					{
						controller.input_notifier.wait(20);
					}
				}
				catch (InterruptedException e)
				{}
			}
		}
	}

	/**
	 * Messages and their writers sit at the same index in two parallel lists. Adding to both under
	 * one lock keeps the pairs lined up for DataWriter.
	 */
	private void bufferMessage(Message m, MessageWriter mwriter)
	{
		synchronized (msg_out_lock)
		{
			msg_out_buffer.add(m);
			msg_wrt_buffer.add(mwriter);
		}
	}

	static class SecurityConfig
	{
		boolean encrypted_sockets;
		int pubpriv_keysize;
		int sym_keysize;
		GenericRandom cprng;

		EntropyGatherer ent;

		boolean gather_at_start;
	}

	class EntropyProgressThread implements Runnable
	{
		boolean die = false;
		/**
		 * Sleeps in 500 ms steps until die is set, so stopping it can take up to one sleep.
		 */
		public void run()
		{
			while (!die)
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{}
			}
		}
	}

	/**
	 * These fields are set up before the constructor body runs, which starts both threads.
	 */
	DataWriter data_writer = new DataWriter(this);
	Object input_out_lock = new Object();
	ArrayList input_out_buffer = new ArrayList();
	BatchInputWriter batch_input_writer = new BatchInputWriter(this);
	Object msg_out_lock = new Object();
	ArrayList msg_wrt_buffer = new ArrayList();
	ArrayList msg_out_buffer = new ArrayList();

	static class DataWriter extends Thread
	{
		final Controller controller;
		DataWriter(final Controller controller)
		{
			this.controller = controller;
		}
		/**
		 * Takes and clears both lists under the lock, then writes each message with its own
		 * writer, in queued order. For whiteboard messages the last item, the pixel bytes, is
		 * replaced by its compressed form using one shared compressor. The loop sleeps 15 ms when
		 * idle and 250 ms when no link exists. Any Throwable drops the rest of that snapshot and
		 * restarts after 250 ms.
		 */
		public void run()
		{
			Object[] writers;
			Object[] messages;

			DEFLATEer zipper = new DEFLATEer();
			zipper.setLevel(DEFLATEer.LOW);

			while (true)
			{
				try
				{
					while (true)
					{
						messages = writers = null;

						synchronized (controller.msg_out_lock)
						{
							messages = controller.msg_out_buffer.toArray();
							writers = controller.msg_wrt_buffer.toArray();
							controller.msg_out_buffer.clear();
							controller.msg_wrt_buffer.clear();
						}

						for (int i = 0; i < messages.length; i++)
						{
							MessageWriter mwriter = ( (MessageWriter) writers[i]);
							Message msg = ( (Message) messages[i]);

							// whiteboard pixel data is sent compressed
							if (msg.getType() == WHITEBOARD)
							{
								byte[] dat = (byte[]) msg.pop();
								msg.append(zipper.compress(dat));
							}

							mwriter.write(msg);
						}

						if (messages.length == 0)
						{
							Thread.sleep(15);
						}

						if (controller.socket == null)
						{
							Thread.sleep(250);
						}
					}
				}
				catch (Throwable t)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException e)
					{}
				}
			}
		}
	}

	/**
	 * Stores the arguments through setData before start; run only calls async_newConnection, which
	 * starts another thread and returns.
	 */
	static class NewConnectionThread extends Thread
	{
		String http_proxy;
		String ip;
		String username;
		String password;
		int port;
		int http_port;
		final Controller controller;

		NewConnectionThread(final Controller controller)
		{
			this.controller = controller;
		}

		public void setData(String ip, int port, String http_proxy, int http_port, String username, String password)
		{
			this.ip = ip;
			this.http_proxy = http_proxy;
			this.port = port;
			this.http_port = http_port;
			this.username = username;
			this.password = password;
		}

		public void run()
		{
			controller.async_newConnection(ip, port, http_proxy, http_port, username, password);
		}
	}

	/**
	 * The redirection methods below delegate to the redirector of port_controller, which exists
	 * only after a connection has been made.
	 */
	public void addPortRedirection(long UID, int localport, String remotehost, int remoteport)
	{
		port_controller.getRedirector().addRedirection(localport, remotehost, remoteport, UID);
	}

	public void addRemotePortRedirection(long UID, int localport, String remotehost, int remoteport)
	{
		port_controller.getRedirector().addRemoteRedirection(localport, remotehost, remoteport, UID);
	}

	public void removePortRedirection(long UID)
	{
		port_controller.getRedirector().removeRedirection(UID);
	}

	/**
	 * Wraps the command in an elevation request. The given listener receives the reply to the
	 * nested command once elevation succeeds.
	 */
	public void doElevatedAsyncRemoteCommand(CommandResponseListener listener, Message m,
	                                         String performingElevatedActionMessage)
	{
		Message elevationWrapper = new Message(CMD_ELEVATION);
		elevationWrapper.append(m);
		doAsyncRemoteCommand(new ElevationAndRunListener(listener, performingElevatedActionMessage), elevationWrapper);
	}

	/**
	 * The command-channel methods below forward to AsyncCommandsController; cmds_controller is
	 * null until newConnection creates it.
	 */
	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m)
	{
		cmds_controller.doAsyncRemoteCommand(listener, m);
	}

	public void sendAsyncRemoteCommand(Message m, String conversation)
	{
		cmds_controller.sendAsyncRemoteCommand(m, conversation);
	}

	public void registerOngoingListener(CommandResponseListener listener, String conversation)
	{
		cmds_controller.registerOngoingListener(listener, conversation);
	}

	public void deregisterListener(String conversation)
	{
		cmds_controller.deregisterListener(conversation);
	}

	public void reconnectConnection()
	{
	}
}
