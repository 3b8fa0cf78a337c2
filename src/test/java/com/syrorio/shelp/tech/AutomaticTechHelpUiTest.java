package com.syrorio.shelp.tech;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.shelp.util.EncryptedArgs;
import com.syrorio.utils.VMFork;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.StandInServer;

/**
 * The launcher in its own VM (through Probe) against the stand-in server. The TechHelpUi the server
 * hands out is a tiny main that waits a second, then writes its arguments to session.txt.
 */
public class AutomaticTechHelpUiTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String LANG = new File("002_com/src/main/resources/default_translation.txt").getAbsolutePath();

	/**
	 * Runs the launcher, printing and answering each message dialog it shows: a dialog found showing
	 * is answered half a second later, and again while it stays up (answered at once, a dialog
	 * shown from outside the event thread may be hidden before its caller waits for it)
	 */
	public static class Probe
	{
		static Object told = null;

		public static void main(String[] args)
		{
			Thread answer = new Thread(() -> {
				while (true)
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{
						return;
					}
					SwingUtilities.invokeLater(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
							{
								JDialog d = (JDialog) w;
								JOptionPane pane = (JOptionPane) d.getContentPane().getComponent(0);
								if (told != d)
									System.out.println("Dialog \"" + d.getTitle() + "\": " + pane.getMessage());
								else
								{
									pane.setValue(null);
									pane.setValue(JOptionPane.OK_OPTION);
								}
								told = d;
							}
					});
				}
			});
			answer.setDaemon(true);
			answer.start();
			AutomaticTechHelpUi.main(args);
		}
	}

	File session() throws Exception
	{
		File src = tmp.newFile("TechHelpUi.java");
		Files.writeString(src.toPath(), "package com.syrorio.shelp.tech; public class TechHelpUi { public static void main(String[] a) throws Exception {"
				+ " Thread.sleep(1000); java.nio.file.Files.write(java.nio.file.Paths.get(\"session.txt\"), java.util.Arrays.asList(a));"
				+ " System.out.println(\"session ended\"); } }");
		File classes = tmp.newFolder("classes");
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", classes.getPath(), src.getPath()));
		File jar = new File(tmp.newFolder("served"), "session.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar)))
		{
			out.putNextEntry(new JarEntry("com/syrorio/shelp/tech/TechHelpUi.class"));
			out.write(Files.readAllBytes(new File(classes, "com/syrorio/shelp/tech/TechHelpUi.class").toPath()));
		}
		return jar;
	}

	/** The launcher's output; it must end by itself with 0 */
	String launch(File dir, File home, File session, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<>(Arrays.asList(VMFork.getJavaExe(), "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path") + File.pathSeparator + session, Probe.class.getName()));
		cmd.addAll(Arrays.asList(args));
		File log = new File(tmp.getRoot(), "launcher.log");
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		boolean ended = p.waitFor(30, TimeUnit.SECONDS);
		p.destroyForcibly();
		String out = Files.readString(log.toPath());
		assertTrue("still running:\n" + out, ended);
		assertEquals(out, 0, p.exitValue());
		return out;
	}

	@Test
	public void fetchesTheVersionOnceAndRunsTheSessionFromItUntilItEnds() throws Exception
	{
		File session = session();
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		settings.setProperty("version", "9.9.9");
		settings.setProperty("jars", session.getPath());
		StandInServer server = new StandInServer(settings);
		new Thread(server::run).start();
		File dir = tmp.newFolder("run");
		File home = tmp.newFolder("home");
		File lib = new File(dir, "sgversions/9.9.9/lib");
		File done = new File(dir, "sgversions/9.9.9/session.txt");
		String[] args = { LANG, "true", "127.0.0.1", "" + server.getPort(), "null", "secret", "box2", "tech" };
		try
		{
			String out = launch(dir, home, session, args);
			assertTrue(out, out.contains("Fetching session.jar of version 9.9.9"));
			assertTrue(out, out.contains("-cp, " + new File(lib, "session.jar") + ", com.syrorio.shelp.tech.TechHelpUi, " + LANG + ", true,"));
			assertTrue(out, out.contains("session ended"));
			assertArrayEquals(args, Files.readAllLines(done.toPath()).toArray());
			assertArrayEquals(Files.readAllBytes(new File("002_com/src/main/resources/images/logos/logo/SH_Blue_32x32.png").toPath()),
					Files.readAllBytes(new File(home, ".remote-support/branding/logo32.png").toPath()));
			assertArrayEquals(new String[] { "session.jar" }, lib.list());

			// a machine shortcut's encrypted id: the jar is not fetched again, the session gets the id
			new File(lib, "session.jar").setLastModified(0);
			String realHome = System.getProperty("user.home");
			System.setProperty("user.home", home.getPath());
			String id;
			try
			{
				id = EncryptedArgs.encryptArgs("scut1700000000000", args);
			}
			finally
			{
				System.setProperty("user.home", realHome);
			}
			out = launch(dir, home, session, id);
			assertFalse(out, out.contains("Fetching"));
			assertEquals(0, new File(lib, "session.jar").lastModified());
			assertEquals(Arrays.asList(id), Files.readAllLines(done.toPath()));
		}
		finally
		{
			server.close();
		}
	}

	@Test
	public void aServerThatDoesNotAnswerGivesTheFailureMessageAndNoSession() throws Exception
	{
		ServerSocket closed = new ServerSocket(0);
		int port = closed.getLocalPort();
		closed.close();
		File dir = tmp.newFolder("run");
		String out = launch(dir, tmp.newFolder("home"), session(), LANG, "false", "127.0.0.1", "" + port, "tech1", "secret", "id", "null");
		assertTrue(out, out.contains("Dialog \"Connection failed\": Failed to connect to http://127.0.0.1:" + port + "/version"));
		assertFalse(out, out.contains("Launching"));
		assertFalse(new File(dir, "sgversions").exists());
	}
}
