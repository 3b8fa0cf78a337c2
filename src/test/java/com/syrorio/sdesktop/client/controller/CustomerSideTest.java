package com.syrorio.sdesktop.client.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.sdesktop.server.controller.SDesktopServerInstance;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The technician's side against a customer's SDesktopServerInstance with remote desktop, file
 * transfer and chat off, joined by 12 loopback socket pairs: port redirection is on all the same.
 */
public class CustomerSideTest
{
	static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	Controller controller = new Controller();
	List<String> status = Collections.synchronizedList(new ArrayList<String>());
	List<Socket> sockets = new ArrayList<Socket>();
	MessageReader[] readers = new MessageReader[12];
	MessageWriter[] writers = new MessageWriter[12];
	ServerSocket echo;
	SDesktopServerInstance instance;

	Object proxy(Class<?> type)
	{
		return Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {type}, new InvocationHandler() {
			public Object invoke(Object p, Method m, Object[] a)
			{
				if (m.getName().equals("setStatus"))
					status.add(String.valueOf(a[0]));
				return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	@Before
	public void connect() throws Exception
	{
		ServerSocket ss = new ServerSocket(0, 12, LOOPBACK);
		ArrayList ins = new ArrayList(), outs = new ArrayList();
		for (int i = 0; i < 12; i++)
		{
			Socket a = new Socket(LOOPBACK, ss.getLocalPort()), b = ss.accept();
			sockets.add(a);
			sockets.add(b);
			readers[i] = new MessageReader(a.getInputStream());
			writers[i] = new MessageWriter(a.getOutputStream());
			ins.add(b.getInputStream());
			outs.add(b.getOutputStream());
		}
		ss.close();
		ServerUserInterface gui = (ServerUserInterface) proxy(ServerUserInterface.class);
		instance = new SDesktopServerInstance(gui, new SDesktopServerController(gui), null, false, null,
				ins, outs, "tech", "techhost", false, false, false, "127.0.0.1", 0, false, false);

		controller.setGUI((ClientUserInterface) proxy(ClientUserInterface.class));
		controller.port_controller = new PortRedirectController(controller, controller.gui,
				readers[11], writers[11]);

		// the far end: echoes what comes until the other side has sent all, then closes
		echo = new ServerSocket(0, 5, LOOPBACK);
		new Thread() {
			public void run()
			{
				try
				{
					while (true)
					{
						Socket s = echo.accept();
						s.getOutputStream().write(s.getInputStream().readAllBytes());
						s.close();
					}
				}
				catch (IOException e)
				{
				}
			}
		}.start();
	}

	@After
	public void close() throws Exception
	{
		for (Socket s : sockets)
			s.close();
		echo.close();
	}

	static int freePort() throws IOException
	{
		ServerSocket s = new ServerSocket(0, 1, LOOPBACK);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	/** Sends data through port and half-closes; returns all that comes back. */
	static byte[] roundTrip(int port, byte[] data) throws Exception
	{
		Socket s = null;
		for (int i = 0; s == null; i++)
		{
			try
			{
				s = new Socket(LOOPBACK, port);
			}
			catch (ConnectException e)
			{
				if (i == 50)
					throw e;
				Thread.sleep(100);
			}
		}
		s.setSoTimeout(10000);
		OutputStream out = s.getOutputStream();
		out.write(data);
		s.shutdownOutput();
		InputStream in = s.getInputStream();
		byte[] back = in.readAllBytes();
		s.close();
		return back;
	}

	static byte[] data(int n)
	{
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++)
			b[i] = (byte) (i * 31 + i / 256);
		return b;
	}

	@Test
	public void redirectedPortsCarryBytesBothWaysUntilRemoved() throws Exception
	{
		int local = freePort();
		controller.addPortRedirection(1L, local, "127.0.0.1", echo.getLocalPort());
		byte[] sent = data(100000);
		assertArrayEquals(sent, roundTrip(local, sent));

		int remote = freePort();
		controller.addRemotePortRedirection(2L, remote, "127.0.0.1", echo.getLocalPort());
		assertArrayEquals("hello".getBytes(), roundTrip(remote, "hello".getBytes()));

		controller.removePortRedirection(1L);
		controller.removePortRedirection(2L);
		Thread.sleep(300);
		for (int port : new int[] {local, remote})
		{
			try
			{
				new Socket(LOOPBACK, port).close();
				fail("port " + port + " still redirected");
			}
			catch (ConnectException e)
			{
			}
		}
	}

	@Test
	public void theSessionsEndClosesItsRedirectedPorts() throws Exception
	{
		int remote = freePort();
		controller.addRemotePortRedirection(5L, remote, "127.0.0.1", echo.getLocalPort());
		assertArrayEquals("hello".getBytes(), roundTrip(remote, "hello".getBytes()));
		instance.restoreSettingsAndCleanUp();
		// the listener's socket goes once its thread has woken from the close and ended
		for (int i = 0; i < 50 && Thread.getAllStackTraces().keySet().toString().contains("PortRelay listener " + remote + ","); i++)
			Thread.sleep(100);
		try
		{
			new Socket(LOOPBACK, remote).close();
			fail("port " + remote + " still redirected");
		}
		catch (ConnectException e)
		{
		}
	}

	@Test
	public void aRemotePortInUseIsReportedAndAnUnreachableTargetDropsTheConnection() throws Exception
	{
		ServerSocket taken = new ServerSocket(0, 1, LOOPBACK);
		controller.addRemotePortRedirection(3L, taken.getLocalPort(), "127.0.0.1", echo.getLocalPort());
		for (int i = 0; i < 100 && status.isEmpty(); i++)
			Thread.sleep(50);
		taken.close();
		assertEquals(1, status.size());
		assertTrue(status.get(0), status.get(0).startsWith("Port redirection failed: port " + taken.getLocalPort() + " on the customer's machine"));

		int local = freePort();
		controller.addPortRedirection(4L, local, "127.0.0.1", freePort());
		try
		{
			assertEquals(0, roundTrip(local, "lost".getBytes()).length);
		}
		catch (java.net.SocketException e)
		{
			// reset, as the bytes sent were never read
		}
	}

	@Test
	public void featuresOffAreAnnouncedAndFileTransferIsRefused() throws Exception
	{
		assertEquals(MSG.INPUT_DISABLED, readers[0].read().getType());
		assertEquals(MSG.CHAT_DISABLED, readers[3].read().getType());
		assertEquals(MSG.CMD_DISABLED, readers[10].read().getType());

		FTPController ftp = new FTPController(controller, controller.gui, readers[5], writers[5], readers[6], writers[6],
				readers[7], writers[7], readers[8], writers[8], readers[9], writers[9]);
		ftp.start();
		try
		{
			ftp.getRemoteDir("/");
			fail("listed");
		}
		catch (IllegalStateException e)
		{
			assertEquals("File transfer is not allowed on the remote computer", e.getMessage());
		}
	}
}
