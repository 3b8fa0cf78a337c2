package com.syrorio.sdesktop;

import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerInstance;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

/**
 * Test helper: a technician's Controller and a customer's SDesktopServerController joined over a
 * loopback socket, with both user interfaces recording every call in log ("method arg arg").
 * The remote screen is painted into screen.
 */
public class SessionPair implements ClientUserInterface, ServerUserInterface
{
	/** The technician's side; replace both before connect to use another window. */
	public Controller tech = new Controller();
	public ClientUserInterface techGui = this;
	public final SDesktopServerController customer = new SDesktopServerController(this);
	public SDesktopServerInstance instance;
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	/** What the technician answers when asked for the machine password. */
	public String password = null;
	public volatile BufferedImage screen = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	public Rectangle grab = new Rectangle(0, 0, 4000, 4000);
	public BufferedImage whiteboard = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
	public Exception techFailure, customerFailure;
	Socket[] sockets = new Socket[2];

	/** Runs both halves of the handshake; throws the customer's failure, else the technician's. */
	public void connect() throws Exception
	{
		tech.setGUI(techGui);
		ServerSocket ss = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		sockets[0] = new Socket(ss.getInetAddress(), ss.getLocalPort());
		sockets[1] = ss.accept();
		ss.close();
		ExecutorService ex = Executors.newSingleThreadExecutor();
		Future<SDesktopServerInstance> f = ex.submit(new Callable<SDesktopServerInstance>() {
			public SDesktopServerInstance call() throws Exception
			{
				return customer.acceptConnection(null, sockets[1].getInputStream(), sockets[1].getOutputStream(), "127.0.0.1", 0);
			}
		});
		try
		{
			tech.connectToProxy(null, sockets[0].getInputStream(), sockets[0].getOutputStream(), "tech");
		}
		catch (Exception e)
		{
			techFailure = e;
			sockets[0].close();
		}
		try
		{
			instance = f.get(30, TimeUnit.SECONDS);
		}
		catch (java.util.concurrent.ExecutionException e)
		{
			customerFailure = (Exception) e.getCause();
			throw customerFailure;
		}
		finally
		{
			ex.shutdown();
		}
		if (techFailure != null)
			throw techFailure;
	}

	public void close() throws Exception
	{
		sockets[0].close();
		sockets[1].close();
	}

	/** Waits up to ms for a log line starting with prefix and returns it, else null. */
	public String waitFor(String prefix, long ms) throws InterruptedException
	{
		long end = System.currentTimeMillis() + ms;
		do {
			synchronized (log) {
				for (String s : log)
					if (s.startsWith(prefix))
						return s;
			}
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		return null;
	}

	void log(String s) { log.add(s); }

	public void setStatus(String status, String details) { log("status " + status); }
	public void setProgressMax(int max) {}
	public void setProgress(int progress) {}
	public String requestMachinePassword() { log("password?"); return password; }
	public void doLicenseWait(int uses, int wait) { log("licence " + uses + " " + wait); }
	public void connected() { log("connected"); }
	public void setConnected(boolean c, String ip) { log("setConnected " + c + " " + ip); }
	public Rectangle getGrabRectangle() { return grab; }
	public JFrame getParentFrame() { return null; }
	public BufferedImage getWhiteboard() { return whiteboard; }
	public void setRemoteWhiteboard(BufferedImage img) { log("whiteboard " + img.getWidth() + "x" + img.getHeight()); }
	public void setRemoteScreenSize(int w, int h)
	{
		screen = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		log("size " + w + "x" + h);
	}
	public void paintRemoteScreen(int x, int y, int w, int h, int[] pixels) { screen.setRGB(x, y, w, h, pixels, 0, w); }
	public void addChatMessage(String from, String text) { log("chat " + from + ": " + text); }
	public void disableDesktop() { log("disableDesktop"); }
	public void disableChat() { log("disableChat"); }
	public void setTransferProgress(int ID, long done, long total) { log("progress " + ID + " " + done + "/" + total); }
	public void transferFinished(int ID, boolean ok, String message) { log("transfer " + ID + " " + ok + " " + message); }

	public void printToConnectionLog(ServerConnection con, long time, String message) { log("customer log " + message); }
	public void chatMessageReceived(ServerConnection con, String from, String text) { log("customer chat " + from + ": " + text); }
	public void whiteboardReceived(ServerConnection con, BufferedImage img) { log("customer whiteboard " + img.getWidth() + "x" + img.getHeight()); }
}
