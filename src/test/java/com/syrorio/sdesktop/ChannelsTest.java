package com.syrorio.sdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.client.controller.ChatController;
import com.syrorio.sdesktop.client.controller.ClipboardController;
import com.syrorio.sdesktop.client.controller.FTPController;
import com.syrorio.sdesktop.client.controller.WhiteboardController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.ChatServer;
import com.syrorio.sdesktop.server.controller.ClipboardServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerInstance;
import com.syrorio.sdesktop.util.ClipboardUtil;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;
import com.syrorio.utils.zip.DEFLATEer;

import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.JFrame;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The clipboard, chat, whiteboard and file transfer channels: the customer's servers as
 * SDesktopServerInstance wires them, the technician's controllers on the other ends of 12 loopback
 * socket pairs.
 */
public class ChannelsTest implements ClientUserInterface, ServerUserInterface
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final List<String> log = Collections.synchronizedList(new ArrayList<String>());
	final List<Socket> sockets = new ArrayList<Socket>();
	MessageReader[] readers = new MessageReader[12];
	MessageWriter[] writers = new MessageWriter[12];
	SDesktopServerInstance instance;
	FTPController ftp;
	ClipboardController clip;
	Clipboard techClip = new Clipboard("technician");
	Clipboard customerClip = new Clipboard("customer");
	volatile BufferedImage remoteWhiteboard, customerWhiteboard;

	@Before
	public void connect() throws Exception
	{
		ClipboardController.clipboard = techClip;
		ClipboardServer.clipboard = customerClip;
		ArrayList ins = new ArrayList(), outs = new ArrayList();
		ServerSocket ss = new ServerSocket(0, 12, InetAddress.getLoopbackAddress());
		for (int i = 0; i < 12; i++)
		{
			Socket tech = new Socket(ss.getInetAddress(), ss.getLocalPort());
			Socket customer = ss.accept();
			sockets.add(tech);
			sockets.add(customer);
			readers[i] = new MessageReader(tech.getInputStream());
			writers[i] = new MessageWriter(tech.getOutputStream());
			ins.add(customer.getInputStream());
			outs.add(customer.getOutputStream());
		}
		ss.close();
		instance = new SDesktopServerInstance(this, new SDesktopServerController(this), null, false, null, ins, outs,
				"tech", "techhost", true, false, true, "127.0.0.1", 0, false, false);
		clip = new ClipboardController(null, this, readers[2], writers[2]);
		clip.start();
		new ChatController(null, this, readers[3], writers[3]).start();
		new WhiteboardController(null, this, readers[4], writers[4]).start();
		ftp = new FTPController(null, this, readers[5], writers[5], readers[6], writers[6], readers[7], writers[7],
				readers[8], writers[8], readers[9], writers[9]);
		ftp.start();
	}

	@After
	public void close() throws Exception
	{
		for (Socket s : sockets)
			s.close();
		ClipboardController.clipboard = null;
		ClipboardServer.clipboard = null;
	}

	String waitFor(String prefix) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 10000;
		do {
			synchronized (log) {
				for (String s : log)
					if (s.startsWith(prefix))
						return s;
			}
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("no " + prefix + " in " + log);
	}

	String waitForText(Clipboard c, String text) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !text.equals(ClipboardUtil.getText(c)); i++)
			Thread.sleep(10);
		return ClipboardUtil.getText(c);
	}

	@Test
	public void chatArrivesBothWays() throws Exception
	{
		Message m = new Message(327681);
		m.append("hello");
		writers[3].write(m);
		assertEquals("customer chat tech: hello", waitFor("customer chat"));
		assertEquals("chat tech: hello", waitFor("chat tech"));
		instance.broadcastMessage(ChatServer.chatMessage("Ann", "hi there"));
		assertEquals("chat Ann: hi there", waitFor("chat Ann"));
	}

	@Test
	public void whiteboardArrivesBothWays() throws Exception
	{
		BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
		img.setRGB(4, 2, 0x80ff0102);
		img.setRGB(0, 1, 0xff00ff00);
		// as Controller.sendWhiteboard and its DataWriter build it
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		for (int y = 0; y < 3; y++)
			for (int x = 0; x < 5; x++)
				StreamUtils.writeInt(bout, img.getRGB(x, y));
		DEFLATEer zipper = new DEFLATEer();
		zipper.setLevel(DEFLATEer.LOW);
		Message m = new Message(393217);
		m.append(5);
		m.append(3);
		m.append(zipper.compress(bout.toByteArray()));
		writers[4].write(m);
		waitFor("customer whiteboard");
		assertPixels(img, instance.getWhiteboard());

		instance.broadcastWhiteboard(m);
		waitFor("whiteboard");
		assertPixels(img, remoteWhiteboard);
	}

	static void assertPixels(BufferedImage a, BufferedImage b)
	{
		assertArrayEquals(a.getRGB(0, 0, a.getWidth(), a.getHeight(), null, 0, a.getWidth()),
				b.getRGB(0, 0, b.getWidth(), b.getHeight(), null, 0, b.getWidth()));
	}

	@Test
	public void clipboardTextTravelsBothWays() throws Exception
	{
		ClipboardUtil.setText(techClip, "from the technician");
		assertTrue(clip.sendClipboard());
		assertEquals("from the technician", waitForText(customerClip, "from the technician"));

		ClipboardUtil.setText(customerClip, "from the customer");
		clip.fetchClipboard();
		assertEquals("from the customer", waitForText(techClip, "from the customer"));
		// what was fetched is not sent back
		assertFalse(clip.sendClipboard());

		// Controller.saveRemoteClipboard
		Message m = new Message(262145);
		m.append(tmp.getRoot().getAbsolutePath());
		writers[2].write(m);
		File saved = new File(tmp.getRoot(), "clipboard.txt");
		for (int i = 0; i < 1000 && saved.length() == 0; i++)
			Thread.sleep(10);
		assertEquals("from the customer", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
	}

	@Test
	public void filesTravelBothWaysAndOntoTheClipboards() throws Exception
	{
		File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), back = tmp.newFolder("back");
		File folder = new File(local, "folder");
		new File(folder, "sub").mkdirs();
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		Files.write(new File(folder, "sub/big.bin").toPath(), data);
		Files.write(new File(local, "a.txt").toPath(), "A".getBytes());

		// a put into a missing folder fails, and the channel goes on with the next job
		ftp.addFilePutRequest(1, local.getPath(), new File(remote, "missing").getPath(), "folder");
		ftp.addFilePutRequest(2, local.getPath(), remote.getPath(), "folder");
		assertTrue(waitFor("transfer 1 ").startsWith("transfer 1 false No such folder"));
		assertEquals("transfer 2 true null", waitFor("transfer 2 "));
		assertArrayEquals(data, Files.readAllBytes(new File(remote, "folder/sub/big.bin").toPath()));
		FileEntry[] list = ftp.getRemoteDir(remote.getPath());
		assertEquals(1, list.length);
		assertEquals("folder", list[0].name);
		assertTrue(list[0].directory);

		ftp.addFileGetRequest(3, back.getPath(), remote.getPath(), "folder");
		ftp.addFileGetRequest(4, back.getPath(), remote.getPath(), "nothing");
		assertEquals("transfer 3 true null", waitFor("transfer 3 "));
		assertTrue(waitFor("transfer 4 ").startsWith("transfer 4 false No such file"));
		assertArrayEquals(data, Files.readAllBytes(new File(back, "folder/sub/big.bin").toPath()));
		assertTrue(log.contains("progress 3 100000/100000"));

		String target = new File(remote, "a.txt").getPath();
		ftp.addFilePutRequestThenClip(5, local.getPath(), remote.getPath(), "a.txt", new String[] {target});
		waitFor("transfer 5 true");
		// the customer's side answers before it puts the files on its clipboard
		for (int i = 0; i < 1000 && ClipboardUtil.getFiles(customerClip) == null; i++)
			Thread.sleep(10);
		assertEquals(new File(target), ClipboardUtil.getFiles(customerClip)[0]);
		assertEquals(target, ftp.getRemoteClipboardFiles()[0]);

		ftp.renameRemoteFile(remote.getPath(), "a.txt", "b.txt");
		String copy = new File(back, "b.txt").getPath();
		ftp.addFileGetRequestThenClip(6, back.getPath(), remote.getPath(), "b.txt", new String[] {copy});
		waitFor("transfer 6 true");
		assertEquals(new File(copy), ClipboardUtil.getFiles(techClip)[0]);
		assertEquals("A", new String(Files.readAllBytes(new File(copy).toPath())));

		assertTrue(ftp.deleteRemoteFile(remote.getPath(), "folder"));
		assertFalse(new File(remote, "folder").exists());
		assertFalse(ftp.deleteRemoteFile(remote.getPath(), "folder"));
	}

	void log(String s) { log.add(s); }

	public void setStatus(String status, String details) { log("status " + status); }
	public void setProgressMax(int max) {}
	public void setProgress(int progress) {}
	public String requestMachinePassword() { return null; }
	public void doLicenseWait(int uses, int wait) {}
	public void connected() {}
	public void setConnected(boolean c, String ip) {}
	public Rectangle getGrabRectangle() { return null; }
	public JFrame getParentFrame() { return null; }
	public BufferedImage getWhiteboard() { return null; }
	public void setRemoteWhiteboard(BufferedImage img) { remoteWhiteboard = img; log("whiteboard"); }
	public void setRemoteScreenSize(int w, int h) {}
	public void paintRemoteScreen(int x, int y, int w, int h, int[] pixels) {}
	public void addChatMessage(String from, String text) { log("chat " + from + ": " + text); }
	public void disableDesktop() {}
	public void disableChat() {}
	public void setTransferProgress(int ID, long done, long total) { log("progress " + ID + " " + done + "/" + total); }
	public void transferFinished(int ID, boolean ok, String message) { log("transfer " + ID + " " + ok + " " + message); }

	public void printToConnectionLog(ServerConnection con, long time, String message) {}
	public void chatMessageReceived(ServerConnection con, String from, String text) { log("customer chat " + from + ": " + text); }
	public void whiteboardReceived(ServerConnection con, BufferedImage img) { log("customer whiteboard"); }
}
