package com.syrorio.sdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.utils.VMFork;
import com.syrorio.utils.gui.LicenseCountDialog;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.StandInServer;

/**
 * Under Xvfb, the whole session through the stand-in server: the customer's AutomaticCustomer in
 * its own VM, the technician's Controller here (without its window), paired by session id.
 */
public class RelaySessionTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test(timeout = 60000)
	public void technicianSeesTheScreenChangeAndFilesTravelThroughTheRelay() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		StandInServer server = new StandInServer(settings);
		File out = tmp.newFile("customer.log");
		Process customer = new ProcessBuilder(VMFork.getJavaExe(), "-cp", System.getProperty("java.class.path"),
				"com.syrorio.sgateway.AutomaticCustomer", "127.0.0.1", "" + server.getPort(), "s1")
				.directory(tmp.getRoot()).redirectErrorStream(true).redirectOutput(out).start();
		JFrame w = new JFrame();
		SessionPair s = new SessionPair();
		try {
			SwingUtilities.invokeAndWait(() -> {
				w.setUndecorated(true);
				w.getContentPane().setBackground(Color.BLUE);
				w.setBounds(0, 0, 200, 160);
				w.setVisible(true);
			});
			s.tech.setGUI(s);
			// as SimpleDesktop.connectToProxy: the technician's login waits for the customer of the id
			NodeLink nl = SHelpNodelinkConnector.getConnection("127.0.0.1", server.getPort(), null);
			assertEquals(0, SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_TECHNICIAN, "s1", "tech"));
			s.tech.connectToProxy(nl, nl.getInputStream(), nl.getOutputStream(), "tech");
			// the stand-in counted one evaluation use and licensed nothing
			assertEquals("licence 1 " + LicenseCountDialog.getStandardWait(1), s.waitFor("licence", 0));
			assertNotNull(s.waitFor("connected", 5000));
			s.tech.setContinuousRequestScreen(true);
			s.tech.requestScreen();
			assertTrue("the customer's screen arrives", SessionTest.waitForPixel(s, 100, 80, Color.BLUE));
			SwingUtilities.invokeAndWait(() -> w.getContentPane().setBackground(Color.RED));
			SwingUtilities.invokeAndWait(w::repaint);
			assertTrue("and follows its change", SessionTest.waitForPixel(s, 100, 80, Color.RED));

			File local = tmp.newFolder("local"), remote = tmp.newFolder("remote"), back = tmp.newFolder("back");
			byte[] data = new byte[300000];
			new Random(1).nextBytes(data);
			Files.write(new File(local, "f.bin").toPath(), data);
			s.tech.addPutRequest(1, local.getPath(), remote.getPath(), "f.bin");
			assertEquals("transfer 1 true null", s.waitFor("transfer 1 ", 10000));
			assertArrayEquals(data, Files.readAllBytes(new File(remote, "f.bin").toPath()));
			s.tech.addGetRequest(2, back.getPath(), remote.getPath(), "f.bin");
			assertEquals("transfer 2 true null", s.waitFor("transfer 2 ", 10000));
			assertArrayEquals(data, Files.readAllBytes(new File(back, "f.bin").toPath()));

			// leaving ends the customer's link too, and with it AutomaticCustomer
			nl.stop();
			assertTrue(customer.waitFor(15, TimeUnit.SECONDS));
			assertEquals(new String(Files.readAllBytes(out.toPath())), 0, customer.exitValue());
		} finally {
			customer.destroyForcibly();
			server.close();
			w.dispose();
		}
	}
}
