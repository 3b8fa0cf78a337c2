package com.syrorio.sdesktop.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.AsyncServer;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageReader;
import com.syrorio.utils.message.MessageWriter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.RunCommandGetOutput;
import com.syrorio.shelp.util.VisibilityDialog;

/**
 * The technician's Controller against the customer's AsyncServer, their command channel over a
 * loopback socket.
 */
public class RemoteCommandsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String STUBS = new File("stubs/bin").getAbsolutePath();

	Controller controller = new Controller();
	AsyncServer server;
	List<String> status = Collections.synchronizedList(new ArrayList<String>());
	Socket[] sockets = new Socket[2];

	@Before
	public void connect() throws Exception
	{
		controller.setGUI((ClientUserInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {ClientUserInterface.class}, new InvocationHandler() {
					public Object invoke(Object p, Method m, Object[] a)
					{
						if (m.getName().equals("setStatus"))
							status.add(String.valueOf(a[0]));
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				}));
		ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		sockets[0] = new Socket(ss.getInetAddress(), ss.getLocalPort());
		sockets[1] = ss.accept();
		ss.close();
		server = new AsyncServer(null, null, null, sockets[1].getInputStream(), sockets[1].getOutputStream(), false);
		set(server, "libsDir", STUBS);
		server.start();
		controller.cmds_controller = new AsyncCommandsController(controller, controller.gui,
				new MessageReader(sockets[0].getInputStream()), new MessageWriter(sockets[0].getOutputStream()));
		controller.cmds_controller.start();
	}

	@After
	public void close() throws Exception
	{
		sockets[0].close();
		sockets[1].close();
	}

	static void set(Object o, String field, Object value) throws Exception
	{
		java.lang.reflect.Field f = o.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	static class Replies implements CommandResponseListener
	{
		BlockingQueue<Message> q = new ArrayBlockingQueue<Message>(10);

		public void response(Message m)
		{
			q.add(m);
		}

		Message next() throws InterruptedException
		{
			Message m = q.poll(20, TimeUnit.SECONDS);
			assertNotNull("no reply", m);
			return m;
		}
	}

	String waitForStatus(String s, long ms) throws InterruptedException
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(50))
			if (status.contains(s))
				return s;
		return "not seen: " + s + " in " + status;
	}

	@Test
	public void eachCommandGetsItsOwnReplyAndUnknownOnesAnError() throws Exception
	{
		Replies logs = new Replies(), unknown = new Replies();
		String line = "customer side line " + System.nanoTime();
		System.out.println(line);
		controller.doAsyncRemoteCommand(unknown, new Message(0xC0C00099));
		controller.doAsyncRemoteCommand(logs, new Message(MSG.CMD_FETCH_LOGS));

		Message m = logs.next();
		assertEquals(MSG.CMD_FETCH_LOGS, m.getType());
		assertTrue(m.get(0).toString(), m.get(0).toString().contains(System.getProperty("java.version")));
		assertTrue(m.get(0).toString().contains(line));
		assertEquals(1, m.length());

		m = unknown.next();
		assertEquals(MSG.CMD_ERROR, m.getType());
		assertEquals("Unknown command c0c00099", m.get(0));
		assertTrue(m.get(1).toString().contains("AsyncServer"));
	}

	@Test
	public void rebootReachesTheHostsShutdown() throws Exception
	{
		// never the real shutdown: the stand-ins must come first on PATH
		assertTrue(System.getenv("PATH"), System.getenv("PATH").startsWith(STUBS + File.pathSeparator));
		File log = new File(System.getProperty("java.io.tmpdir"), "shutdown-standin.log");
		long before = log.length();

		controller.sendRemoteReboot(false);

		String host = RunCommandGetOutput.runCommandGetOutput("hostname")[0].trim();
		String added = "";
		for (long end = System.currentTimeMillis() + 10000; !added.contains("\n") && System.currentTimeMillis() < end; Thread.sleep(50))
			added = log.exists() ? new String(Files.readAllBytes(log.toPath())).substring((int) before) : "";
		assertTrue(added, added.startsWith("shutdown stand-in: restart of " + host + " requested"));
	}

	@Test
	public void ctrlAltDelGoesThroughTheElevationWrapperToTheServiceTool() throws Exception
	{
		Replies r = new Replies();
		controller.doElevatedAsyncRemoteCommand(r, new Message(MSG.CMD_CTRL_ALT_DEL), "cad");
		Message m = r.next();

		assertEquals(MSG.CMD_CTRL_ALT_DEL, m.getType());
		assertTrue(m.get(0).toString(), m.get(0).toString().contains("Ctrl-Alt-Del requested for the secure desktop"));
		// the stand-in service tool leaves its log in the system temp folder
		String service = m.get(0).toString().replaceAll("(?s).*Service (\\S+):.*", "$1");
		new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), service + ".log").delete();
	}

	@Test
	public void whereAnAdministratorIsNeededTheWrapperAsksForOneFirst() throws Exception
	{
		set(server, "elevated", Boolean.FALSE); // as on Windows Vista and later
		Replies r = new Replies();
		Message wrapper = new Message(MSG.CMD_ELEVATION);
		wrapper.append(new Message(MSG.CMD_CTRL_ALT_DEL));
		controller.doAsyncRemoteCommand(r, wrapper);
		Message m = r.next();
		assertEquals(MSG.CMD_NEEDS_CREDENTIALS, m.getType());
		assertEquals(MSG.CMD_CTRL_ALT_DEL, ((Message) m.get(0)).getType());

		controller.doAsyncRemoteCommand(r, new Message(MSG.CMD_CTRL_ALT_DEL));
		assertEquals("This needs administrator rights", r.next().get(0));

		wrapper.append(Boolean.FALSE);
		wrapper.append("admin");
		wrapper.append("password");
		controller.doAsyncRemoteCommand(r, wrapper);
		m = r.next();
		assertEquals(MSG.CMD_ELEVATION, m.getType());
		assertEquals(MSG.CMD_CTRL_ALT_DEL, ((Message) m.get(0)).getType());
	}

	@Test
	public void gatewayInstallsIntoTheHomeFolderAndUninstalls() throws Exception
	{
		File home = tmp.getRoot();
		String realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		Clicker clicker = new Clicker(false);
		try
		{
			File libs = new File(home, "libs");
			libs.mkdirs();
			appletJar(new File(libs, System.getProperty("build.jar"))); // the jar as the build names it
			set(server, "libsDir", libs.getPath());
			File dir = new File(home, "SimpleGateway");
			String job = "@reboot sh '" + dir + "/cron/cronStart.sh'";

			SimpleGatewayConfig config = new SimpleGatewayConfig();
			config.setName("test machine");
			controller.requestSimpleGatewayInstallation(config);
			assertEquals(SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_OK"),
					waitForStatus(SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_OK"), 30000));

			assertTrue(clicker.titles.contains(SimpleDesktop.DEFLANG.getString("SUDO_TITLE")));
			assertTrue(new File(dir, "lib/shelpapplet.jar").exists());
			assertEquals(new String(config.save(true)), new String(Files.readAllBytes(new File(dir, "serviceconfig.xml").toPath())));
			assertTrue(new String(Files.readAllBytes(new File(dir, "gatewaystop.sh").toPath())).contains("SimpleGatewayServiceStop"));
			assertTrue(crontab().contains(job));
			// the gateway started from there writes its control port before it can be stopped
			for (int i = 0; i < 100 && new File("target/classes/com/syrorio/sgateway/SimpleGatewayService.class").exists()
					&& !new File(dir, "sgport").exists(); i++)
				Thread.sleep(100);

			controller.requestSimpleGatewayUninstallation();
			assertEquals(SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_OK"),
					waitForStatus(SimpleDesktop.DEFLANG.getString("REQ_UNINSTALL_SIMPLEGATEWAY_OK"), 30000));
			assertFalse(dir.exists());
			assertFalse(crontab().contains(job));
		}
		finally
		{
			clicker.stop = true;
			System.setProperty("user.home", realHome);
		}
	}

	@Test
	public void cancellingThePersistentConnectionNoticeInstallsNothing() throws Exception
	{
		File home = tmp.getRoot();
		String realHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		Clicker clicker = new Clicker(true);
		try
		{
			controller.requestSimpleGatewayInstallation(new SimpleGatewayConfig());
			String msg = SimpleDesktop.DEFLANG.getString("REQ_INSTALL_SIMPLEGATEWAY_SESSION") + "...";
			assertEquals(msg, waitForStatus(msg, 5000));
			assertEquals("", waitForStatus("", 6000));
			assertTrue(clicker.titles.contains(SimpleDesktop.DEFLANG.getString("PERSISTENT_CONNECTION_TITLE")));
			assertFalse(new File(home, "SimpleGateway/serviceconfig.xml").exists());
		}
		finally
		{
			clicker.stop = true;
			System.setProperty("user.home", realHome);
		}
	}

	static String crontab() throws Exception
	{
		return RunCommandGetOutput.runCommandGetOutput(new String[] {"crontab", "-u", "root", "-l"})[0];
	}

	/** A jar whose manifest puts this build's classes on the class path, as the installed gateway's. */
	static void appletJar(File f) throws Exception
	{
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().put(Attributes.Name.CLASS_PATH,
				new File("target/classes").getAbsoluteFile().toURI().toString());
		new JarOutputStream(new FileOutputStream(f), mf).close();
	}

	/**
	 * Plays the customer: answers each dialog that comes up with OK (a password where one is
	 * asked for), and presses the button of a VisibilityDialog when told to.
	 */
	static class Clicker extends Thread
	{
		List<String> titles = Collections.synchronizedList(new ArrayList<String>());
		volatile boolean stop = false;
		boolean cancel;

		Clicker(boolean cancel)
		{
			this.cancel = cancel;
			setDaemon(true);
			start();
		}

		public void run()
		{
			while (!stop)
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable() {
						public void run()
						{
							for (Window w : Window.getWindows())
							{
								if (!w.isShowing())
									continue;
								String title = w instanceof java.awt.Dialog ? ((java.awt.Dialog) w).getTitle() : ((java.awt.Frame) w).getTitle();
								if (!titles.contains(title))
									titles.add(title);
								if (w instanceof VisibilityDialog && cancel)
									((AbstractButton) find(w, AbstractButton.class)).doClick();
								JOptionPane pane = (JOptionPane) find(w, JOptionPane.class);
								if (pane != null)
								{
									JPasswordField pw = (JPasswordField) find(w, JPasswordField.class);
									if (pw != null)
										pw.setText("secret");
									pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
								}
							}
						}
					});
					Thread.sleep(100);
				}
				catch (Exception e)
				{
				}
			}
		}

		static Component find(Container c, Class<?> type)
		{
			for (Component k : c.getComponents())
			{
				if (type.isInstance(k))
					return k;
				if (k instanceof Container)
				{
					Component f = find((Container) k, type);
					if (f != null)
						return f;
				}
			}
			return null;
		}
	}
}
