package com.syrorio.sdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sdesktop.client.gui.ScreenView;
import com.syrorio.sgateway.AutomaticCustomer;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.utils.gui.LicenseCountDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * Under Xvfb: the technician's window and AutomaticCustomer log in to a small relay with one session
 * id; the window waits out the evaluation count, shows the customer's screen, and when it closes the
 * customer's side ends.
 */
public class SessionWindowTest
{
	final Map<String, NodeLink> customers = new HashMap<String, NodeLink>();

	/** Pairs a technician with the customer of the same id and copies bytes both ways; one end going stops the other. */
	void relay(NodeLink nl)
	{
		try {
			String[] login = SHelpNodelinkConnector.readLogin(nl.getInputStream());
			if (login[0].equals(SHelpNodelinkConnector.ROLE_CUSTOMER)) {
				synchronized (customers) { customers.put(login[1], nl); customers.notifyAll(); }
				SHelpNodelinkConnector.answerLogin(nl.getOutputStream(), 2);
				return;
			}
			NodeLink c;
			synchronized (customers) { while ((c = customers.remove(login[1])) == null) customers.wait(); }
			SHelpNodelinkConnector.answerLogin(nl.getOutputStream(), 0);
			copy(c.getInputStream(), nl.getOutputStream(), nl);
			copy(nl.getInputStream(), c.getOutputStream(), c);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void copy(InputStream in, OutputStream out, NodeLink to)
	{
		new Thread(() -> {
			try {
				byte[] b = new byte[65536];
				for (int n; (n = in.read(b)) > 0; out.flush())
					out.write(b, 0, n);
			} catch (Exception e) {}
			to.stop();
		}).start();
	}

	@Test(timeout = 60000)
	public void windowWaitsOutTheEvaluationThenShowsTheCustomersScreen() throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		Node home = new Node();
		home.acceptIncomingOn(new TcpEndpoint("127.0.0.1", port));
		NodeLinkFactoryServer server = new NodeLinkFactoryServer(home, this::relay);

		final JFrame[] w = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new JFrame();
			w[0].setUndecorated(true);
			JPanel p = new JPanel();
			p.setBackground(Color.GREEN);
			w[0].setContentPane(p);
			w[0].setBounds(0, 0, 120, 90);
			w[0].setVisible(true);
		});
		final boolean[] customerDone = new boolean[1];
		Thread customer = new Thread(() -> {
			try {
				new AutomaticCustomer("127.0.0.1", port, "s1").run();
				customerDone[0] = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		customer.start();
		SimpleDesktop sd = new SimpleDesktop(true, new Branding());
		SimpleDesktop.ProxyConnectSettings settings = new SimpleDesktop.ProxyConnectSettings();
		settings.host = "127.0.0.1";
		settings.port = port;
		settings.id = "s1";
		settings.techname = "Tom";
		final Exception[] failed = new Exception[1];
		Thread connect = new Thread(() -> {
			try {
				sd.connectToProxy(settings);
			} catch (Exception e) {
				failed[0] = e;
			}
		});
		try {
			connect.start();
			LicenseCountDialog d = null;
			for (int i = 0; i < 300 && d == null; i++, Thread.sleep(50))
				for (Window win : Window.getWindows())
					if (win instanceof LicenseCountDialog && win.isVisible())
						d = (LicenseCountDialog) win;
			assertNotNull("the evaluation count shows", d);
			assertTrue("the session waits for it", connect.isAlive());
			JButton ok = (JButton) find(d, JButton.class);
			for (int i = 0; i < 100 && !ok.isEnabled(); i++)
				Thread.sleep(50);
			SwingUtilities.invokeAndWait(ok::doClick);
			connect.join(10000);
			assertEquals(null, failed[0]);

			ScreenView view = (ScreenView) find(sd.getGUI(), ScreenView.class);
			boolean seen = false;
			for (int i = 0; i < 200 && !seen; i++, Thread.sleep(50)) {
				BufferedImage img = view.getImage();
				seen = img != null && img.getRGB(60, 45) == Color.GREEN.getRGB();
			}
			assertTrue("the remote screen shows in the window", seen);

			sd.getController().closeConnection();
			customer.join(20000);
			assertTrue("the customer's side ends with the session", customerDone[0]);
		} finally {
			server.stop();
			sd.getFrame().dispose();
			w[0].dispose();
		}
	}

	static Component find(Container c, Class<?> type)
	{
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return k;
			Component f = k instanceof Container ? find((Container) k, type) : null;
			if (f != null)
				return f;
		}
		return null;
	}
}
