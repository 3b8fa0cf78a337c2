/*
 * Runs the server side of one connection. The constructor takes index-matched lists of input and
 * output streams and, when encryption is on, wraps each index in Blowfish streams using the key at
 * the same index. It then hands consecutive channel indices to the input, screen, clipboard, chat,
 * whiteboard, five file-transfer, async and port-redirect servers, starting a NullServer or
 * PermissionDeniedServer on a channel whose feature flag is off. A visibility dialog built at the
 * end lets the local user stop technician reconnects and kill the session. kill and died stop the
 * socket and ask the controller to re-check connections, while restoreSettingsAndCleanUp tears the
 * sub-servers down once and drops every reference.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.Util;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.shelp.util.VisibilityDialog;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.blowfish.BlowfishDecryptionStream;
import com.syrorio.utils.blowfish.BlowfishEncryptionStream;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.TransactionListener;
import com.syrorio.utils.streamenc.ChunkFilter;
import com.syrorio.utils.streamenc.ChunkFilterOutputStream;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings({ "unchecked", "unused" })
/**
* Acts as controller for the sub-servers of one connection.
*/
public class SDesktopServerInstance implements TransactionListener, ServerConnection {
	public boolean INPUT_USE_TRANSACTION = false;
	public boolean SCREEN_USE_TRANSACTION = false;
	
	ServerUserInterface gui;
	SDesktopServerController controller;
	// Each sub-server field stays null when its feature flag was off at construction, and all of
	// them are set to null again by restoreSettingsAndCleanUp.
	InputServer inputserver;
	ScreenServer screenserver;
	ClipboardServer clipboardserver;
	ChatServer chatserver;
	WhiteboardServer wboardserver;
	FTPServer ftpserver;
	AsyncServer asyncserver;
    PortRedirectServer portserver;
		
	String username,hostname;
    NodeLink socket;
	// Set once in the constructor from System.currentTimeMillis(), so it holds an epoch timestamp
	// in milliseconds, not a duration.
	long started = 0l;
	// Used by toString and by the dialog text, giving the time first and then the day, the full
	// month name and the year.
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss, dd MMMM yyyy");
	BufferedImage wboard;
	boolean doAuth = true;
	
	/**
	 * Fully cleans up all sub-servers
	 */
	public void cleanUp() {
		// Each die call has its own try so that a null sub-server (feature off) or a failing one
		// does not stop the rest from being shut down; every Throwable is swallowed.
		try { inputserver.die(); } catch (Throwable x) {}
		try { screenserver.die(); } catch (Throwable x) {}
		try { clipboardserver.die(); } catch (Throwable x) {}
		try { chatserver.die(); } catch (Throwable x) {}
		try { wboardserver.die(); } catch (Throwable x) {}
		try { ftpserver.die(); } catch (Throwable x) {}
		try { asyncserver.die(); } catch (Throwable x) {}
        try { portserver.die(); } catch (Throwable x) {}
	}
	/**
	 * Returns the whiteboard image on the local machine.
	 *  
	 * @return a BufferedImage containing the whiteboard
	 */
	public BufferedImage getWhiteboard() {
		return wboard;
	}
	/**
	 * Sets the whiteboard image on the local machine.
	 * @param img the image to store
	 * @see getWhiteboard()
	 */
	public void setWhiteboard(BufferedImage img) {
		wboard = img;
	}
	/**
	 * Returns the connection time
	 */
	public long getConnectionTime() {
		return started;
	}
	/**
	 * Returns the user name of the Technician
	 */
	public String getUser() {
			return username;
	}
	/**
	 * Returns the host name of the Technician
	 */
	public String getHost() {
		return hostname;
	}
	/**
	 * Triggers a Ctrl+Alt+Del signal on the server
	 */
	public void doCAD() {
		if (inputserver != null)
			inputserver.doCAD();
	}
	/**
	 * Returns the user's name and connection details
	 */
	public String toString() {
		return username+"@"+hostname+" (since "+sdf.format(new Date(started))+")";
	}
	public void log(String msg) {
		System.out.println(msg);
	}
	/**
	 * Returns whether the connection is still alive
	 */
	public boolean isAlive() {
		return socket.isAlive();
	}
	// Read and written only inside cleanup_LOCK, so the teardown below runs at most once even when
	// several threads call it at the same moment.
	boolean cleanedUp = false;
	Object cleanup_LOCK = new Object();

	/**
	 * Cleans up all sub-servers once, restores settings and releases
	 * the instance's references.
	 */
	public void restoreSettingsAndCleanUp() {
		synchronized(cleanup_LOCK) {
			System.out.println("[ServerInstance] cleaning up");
			try {
				if (!cleanedUp) {
					cleanedUp = true;
					cleanUp();
					// A zero count from the controller marks this as the last connection, and that
					// flag is passed to every restore and cleanup step below.
					boolean lastConnection = controller.getLiveConnectionCount(this) == 0;

					// With remote desktop off there are no async, screen and input servers.
					if (asyncserver != null)
						asyncserver.restoreSettings(lastConnection);
					/* give the sub-servers some time to die, then clean up the rest */
					try { Thread.sleep(3000); } catch (Throwable t) {}
					if (screenserver != null)
						screenserver.cleanUp(lastConnection);
					// The port redirect server is created regardless of feature flags, which is
					// why it is called here without a null check.
					portserver.cleanup(lastConnection);
					if (inputserver != null)
						inputserver.cleanUpMmove(lastConnection);
					// The controller is cleared too, so a later died or kill reaches
					// controller.checkConnections only inside its own try block.
					wboard = null;
					gui = null;
	                controller = null;
					inputserver = null;
					screenserver = null;
					clipboardserver = null;
					chatserver = null;
					wboardserver = null;
					ftpserver = null;
					asyncserver = null;
		            portserver = null;
				}
			}
			catch(Exception x) {
				x.printStackTrace();
			}
		}
	}
	/**
	 * Hides the dialog, stops the socket and lets the Controller check
	 * for still-running connections.
	 */
	public void died() {
		// visd may be null if building the dialog failed, so each step is wrapped separately and
		// the socket still gets stopped.
		try { visd.setVisible(false); } catch (Exception x) {}
		try { socket.stop(); } catch (Exception x) {}
		try { controller.checkConnections(); } catch (Exception x) {}
	}
	/**
	 * Logs the termination, stops the socket and lets the Controller check
	 * for still-running connections.
	 */
	public void kill() {
		try { visd.setVisible(false); } catch (Exception x) {}
		gui.printToConnectionLog(this, System.currentTimeMillis(), "server requested connection termination");
		try { socket.stop(); } catch (Exception x) {}
		try { controller.checkConnections(); } catch (Exception x) {}
	}
	// N selects both the stream and its key. For example, N = 2 reads inputstreams.get(2) and
	// decrypts with blowfish_keys[2], so when encryption is on the key array needs an entry for
	// every channel index.
	public InputStream nextReader(ArrayList inputstreams, int N, boolean encryption, byte blowfish_keys[][]) {
		InputStream in = (InputStream) inputstreams.get(N);
		if (encryption)
			in = new BlowfishDecryptionStream(in,blowfish_keys[N]);
		return in;
	}
	public OutputStream nextWriter(ArrayList outputstreams, int N, boolean encryption, byte blowfish_keys[][]) {
		OutputStream out = (OutputStream) outputstreams.get(N);
		if (encryption)
			out = new BlowfishEncryptionStream(out,blowfish_keys[N]);
		return out;
		
	}
	/**
	 * Creates a new instance of the SDesktopServerInstance.
	 */
	public SDesktopServerInstance(ServerUserInterface gui, SDesktopServerController controller, NodeLink socket, boolean encryption_on, byte blowfish_keys[][], ArrayList inputstreams, ArrayList outputstreams, String username, String hostname, boolean FTP, boolean RDP, boolean CHAT, String connected_host, int connected_port, boolean showTechPresenceDialog, boolean mmoveRequiredButFailed) {
		this.gui = gui;
		this.controller = controller;
		this.username = username;
		this.hostname = hostname;
		this.socket = socket;

		gui.printToConnectionLog(this, System.currentTimeMillis(), "connection started");

		started = System.currentTimeMillis();

		try {
			// The channel order is a fixed layout: 0 input, 1 screen, 2 clipboard, 3 chat, 4
			// whiteboard, 5 to 9 file transfer, 10 async, 11 port redirect. The stream lists
			// therefore need 12 entries, and the peer must use the same order.
			int SERVER_N = 0;

			ChunkFilter low_priority = Util.low_priority;

			InputStream in;
			OutputStream out;

			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			// When RDP is off, a NullServer still occupies channel 0 so that later indices stay
			// aligned, and it sends INPUT_DISABLED to the peer.
			if (RDP) {
				inputserver = new InputServer(this, gui, controller, in, out, connected_host, connected_port);
				inputserver.start();
			}
			else {
				NullServer ns = new NullServer(this, controller, in, out);
				ns.start();
				ns.send(new Message(MSG.INPUT_DISABLED));
			}
			SERVER_N++;

			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			if (RDP) {
				screenserver = new ScreenServer(this, controller, in, out);
				screenserver.start();

				// Links input and screen handling; inputserver is non-null here because RDP is
				// true and it was created on channel 0.
				if (inputserver != null)
					inputserver.setScreenServer(screenserver);
			}
			else {
				NullServer ns = new NullServer(this, controller, in, out);
				ns.start();
			}
			SERVER_N++;

			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			// Clipboard output goes through a ChunkFilterOutputStream using the shared
			// Util.low_priority filter.
			out = new ChunkFilterOutputStream(out,low_priority);

			// The clipboard is gated by the FTP flag, not by a flag of its own.
			if (FTP) {
				clipboardserver = new ClipboardServer(this, controller, in, out);
				clipboardserver.start();
			}
			else {
				NullServer ns = new NullServer(this, controller, in, out);
				ns.start();
			}
			SERVER_N++;

			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);

			if (CHAT) {
				chatserver = new ChatServer(this, controller, gui, in, out, username, hostname);
				chatserver.start();
			}
			else {
				NullServer ns = new NullServer(this, controller, in, out);
				ns.start();
				ns.send(new Message(MSG.CHAT_DISABLED));
			}
			SERVER_N++;

			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = new ChunkFilterOutputStream(out,low_priority);

			// The whiteboard is gated by the CHAT flag, the same flag as chat.
			if (CHAT) {
				wboardserver = new WhiteboardServer(this, controller, in, out, username);
				wboardserver.start();
			}
			else {
				NullServer ns = new NullServer(this, controller, in, out);
				ns.start();
			}
			SERVER_N++;
			
/**
 * File transfer: 1 file browser, 5 transfer Streams;
 */
			InputStream in2;
			InputStream in3;
			InputStream in4;
			InputStream in5;

			OutputStream out2;
			OutputStream out3;
			OutputStream out4;
			OutputStream out5;
			
			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			SERVER_N++;

			in2 = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out2 = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			SERVER_N++;

			in3 = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out3 = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			SERVER_N++;

			in4 = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out4 = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			SERVER_N++;

			in5 = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out5 = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			SERVER_N++;
			
			// This prints 10, because the async and port channels are still to be assigned.
			System.out.println("[ServerInstance] All channels OK "+SERVER_N);

			// Only the second and third file-transfer outputs get the low-priority filter; out4
			// and out5 stay unfiltered.
			out2 = new ChunkFilterOutputStream(out2,low_priority);
			out3 = new ChunkFilterOutputStream(out3,low_priority);
			
			if (FTP) {
				// inputserver is passed even though it is null when RDP is off.
				ftpserver = new FTPServer(this, controller, in, out, in2, out2, in3, out3, in4, out4, in5, out5, inputserver);
				ftpserver.start();
			}
			else {
				// Without FTP, each of the five channels gets its own PermissionDeniedServer, so
				// every stream is still served.
				new PermissionDeniedServer(this, controller, in, out).start();
				new PermissionDeniedServer(this, controller, in2, out2).start();
				new PermissionDeniedServer(this, controller, in3, out3).start();
				new PermissionDeniedServer(this, controller, in4, out4).start();
				new PermissionDeniedServer(this, controller, in5, out5).start();
			}
			
			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			if (RDP) {
                asyncserver = new AsyncServer(this, gui, controller, in, out, mmoveRequiredButFailed);
                asyncserver.start();
            }
            else {
                NullServer ns = new NullServer(this, controller, in, out);
                ns.start();
                ns.send(new Message(MSG.CMD_DISABLED));
            }
            SERVER_N++;

			in = nextReader(inputstreams, SERVER_N, encryption_on, blowfish_keys);
			out = nextWriter(outputstreams, SERVER_N, encryption_on, blowfish_keys);
			// The port redirect server starts regardless of the FTP, RDP and CHAT flags.
			portserver = new PortRedirectServer(this, gui, controller, in, out);
			portserver.start();
			SERVER_N++;
			
			// The nested try keeps a dialog failure from reaching the outer handler; the channels
			// are all running by this point.
			try {
				/*
				 * Visibility
				 */
				visd = new com.syrorio.shelp.util.VisibilityDialog(SimpleDesktop.DEFLANG.getString("REMOTE_TECHNICIAN_CONNECTED_TITLE"),
										SimpleDesktop.DEFLANG.getString("KILL_SESSION"),
										ImageLoader.getImageIcon("images/48/general/person.png"),
										SimpleDesktop.DEFLANG.getString("REMOTE_TECHNICIAN_CONNECTED_MSG_1")+" "+username+" "+SimpleDesktop.DEFLANG.getString("REMOTE_TECHNICIAN_CONNECTED_MSG_2")+"\n"+SimpleDesktop.DEFLANG.getString("SINCE")+": "+sdf.format(new Date(started))+"\n"+SimpleDesktop.DEFLANG.getString("FROM")+": "+hostname,
										ImageLoader.getImageIcon("images/16/general/cross.png")
				                        );
				
				visd.addActionListener(new CloseActionListener());
				// The dialog and its close listener are always created, but the dialog is shown
				// only when showTechPresenceDialog is true.
				if (showTechPresenceDialog)
					visd.setVisible(true);
			} catch (Throwable t) { log(Debugger.getStackTrace(t)); }
		} catch (Throwable t) {
			// A failure during setup leaves the channels started so far running, and every later
			// sub-server field stays null.
			log(Debugger.getStackTrace(t));
		}
	}
	// Starts the reconnect stopper on its own thread first, then hides the dialog. It waits 2
	// seconds, blocking the thread that delivered the event, before kill stops the socket.
	class CloseActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			new ReconnectStopper(SDesktopServerInstance.this).start();
			visd.setVisible(false);
			try { Thread.sleep(2000); } catch (Exception x) {}
			kill();
		}
	}
	static class ReconnectStopper extends Thread {
		SDesktopServerInstance outer;
		ReconnectStopper(SDesktopServerInstance instance) { outer = instance; }
		/**
		 * Reads asyncserver when the thread runs, and it may be null then, either because RDP was
		 * off or because cleanup has already run.
		 */
		public void run() { if (outer.asyncserver != null) outer.asyncserver.stopTechnicianReconnects(); }
	}
    com.syrorio.shelp.util.VisibilityDialog visd;
    // Returns the message unchanged, without sending or processing it.
    public Message doTransaction(Message m) {        
        return m;
    }
    // Requires the whiteboard server, which exists only when CHAT was on and cleanup has not yet
    // run.
    public void broadcastWhiteboard(Message m) throws IOException {
	    wboardserver.broadcastWhiteboard(m);		    
	}
	// Requires the chat server, which exists only when CHAT was on and cleanup has not yet run.
	public void broadcastMessage(Message m) throws IOException {
	    chatserver.broadcastMessage(m);		    
	}
	// Requires the screen server, which exists only when RDP was on and cleanup has not yet run.
	public void setUseHardwareAcceleratedScreenGrab(boolean b) {
	    screenserver.setUseHardwareAcceleratedScreenGrab(b);
	}
}
