package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.shelp.util.autoupdate.AutoUpdater;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.VMFork;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.StandInServer;

/** The service in its own VM, in a folder laid out as installed, polling the stand-in server. */
public class SimpleGatewayServiceTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	final StringBuffer output = new StringBuffer();

	void waitFor(String text) throws Exception
	{
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100))
			synchronized (output)
			{
				if (output.indexOf(text) != -1)
					return;
			}
		throw new AssertionError("No \"" + text + "\" in:\n" + output);
	}

	@Test
	public void pollsRereadsItsConfigUpdatesAndShutsDown() throws Exception
	{
		File dir = tmp.getRoot();
		File jar = new File(dir, "lib/app.jar");
		jar.getParentFile().mkdirs();
		Files.write(jar.toPath(), new byte[] { 'P', 'K' });
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		settings.setProperty("machines", "box2");
		settings.setProperty("poll", "2500");
		settings.setProperty("version", "9.9.9");
		settings.setProperty("jars", jar.getPath());
		final StandInServer server = new StandInServer(settings);
		new Thread(server::run).start();
		// no trailing slash: the poller adds one, the reload must still know it
		String url = "http://127.0.0.1:" + server.getPort();
		File file = new File(dir, "serviceconfig.xml");
		SimpleGatewayConfig config = new SimpleGatewayConfig();
		config.setName("box1");
		config.setURLs(new String[] { url });
		config.save(file, true);

		Process p = new ProcessBuilder(VMFork.getJavaExe(), "-cp", System.getProperty("java.class.path"),
				"com.syrorio.sgateway.SimpleGatewayService").directory(dir).redirectErrorStream(true).start();
		new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream())))
			{
				for (String line = r.readLine(); line != null; line = r.readLine())
					synchronized (output)
					{
						output.append(line).append('\n');
					}
			}
			catch (Exception e)
			{
			}
		}).start();
		try
		{
			waitFor("Connection not required (" + url + ")");
			config.setName("box2");
			config.save(file, true);
			file.setLastModified(file.lastModified() + 2000);
			waitFor("Thread for URL " + url + "/ still required");
			waitFor("Update check took");
			assertTrue(new File(dir, "sgversions/9.9.9/lib/app.jar").isFile());
			assertTrue(new File(dir, "sgversions/3.8.0/lib/app.jar").isFile());
			assertEquals(-1, output.indexOf("no longer required"));

			Socket s = new Socket("localhost", Integer.parseInt(new String(Files.readAllBytes(new File(dir, "sgport").toPath()))));
			StreamUtils.writeStringISO88591(s.getOutputStream(), "SimpleGatewayService:Shutdown");
			assertEquals("SimpleGatewayService:OK", StreamUtils.readNStringISO88591(s.getInputStream(), 100));
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
		}
		finally
		{
			p.destroyForcibly();
			server.close();
		}
	}

	@Test
	public void updateCheckAgainstNoServerGivesNoVersion()
	{
		assertNull(AutoUpdater.checkForUpdateNow("http://127.0.0.1:1/", true));
	}
}
