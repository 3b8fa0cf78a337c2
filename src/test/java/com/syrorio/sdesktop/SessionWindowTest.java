package com.syrorio.sdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.client.gui.ScreenView;
import com.syrorio.sgateway.AutomaticCustomer;
import com.syrorio.utils.gui.LicenseCountDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.server.StandInServer;

/**
 * Under Xvfb: the technician's window and AutomaticCustomer log in to the stand-in server with one
 * session id; the window waits out the evaluation count, shows the customer's screen, and when it
 * closes the customer's side ends.
 */
public class SessionWindowTest
{
	@Test(timeout = 60000)
	public void windowWaitsOutTheEvaluationThenShowsTheCustomersScreen() throws Exception
	{
		Properties relay = new Properties();
		relay.setProperty("port", "0");
		StandInServer server = new StandInServer(relay);
		int port = server.getPort();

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

			ScreenView view = (ScreenView) find(sd.getFrame(), ScreenView.class);
			boolean seen = false;
			for (int i = 0; i < 200 && !seen; i++, Thread.sleep(50)) {
				BufferedImage img = view.getImage();
				seen = img != null && img.getRGB(60, 45) == Color.GREEN.getRGB();
			}
			assertTrue("the remote screen shows in the window", seen);

			SwingUtilities.invokeAndWait(() -> sd.getFrame().dispatchEvent(new WindowEvent(sd.getFrame(), WindowEvent.WINDOW_CLOSING)));
			customer.join(20000);
			assertTrue("the customer's side ends with the session", customerDone[0]);
		} finally {
			server.close();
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
