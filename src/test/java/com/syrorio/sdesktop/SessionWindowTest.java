package com.syrorio.sdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.client.gui.ScreenView;
import com.syrorio.utils.gui.LicenseCountDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Under Xvfb: the technician's window connects to the customer's side, waits out the evaluation count and shows the remote screen. */
public class SessionWindowTest
{
	@Test
	public void windowWaitsOutTheEvaluationThenShowsTheScreen() throws Exception
	{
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
		SimpleDesktop sd = new SimpleDesktop(true, new Branding());
		SessionPair s = new SessionPair();
		s.tech = sd.getController();
		s.techGui = sd.getGUI();
		s.customer.setEvaluationUses(3);
		Thread connect = new Thread(() -> {
			try {
				s.connect();
			} catch (Exception e) {
				s.log.add("failed " + e);
			}
		});
		try {
			connect.start();
			LicenseCountDialog d = null;
			for (int i = 0; i < 100 && d == null; i++, Thread.sleep(50))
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
			assertEquals(null, s.waitFor("failed", 0));

			ScreenView view = (ScreenView) find(sd.getGUI(), ScreenView.class);
			boolean seen = false;
			for (int i = 0; i < 200 && !seen; i++, Thread.sleep(50)) {
				BufferedImage img = view.getImage();
				seen = img != null && img.getRGB(60, 45) == Color.GREEN.getRGB();
			}
			assertTrue("the remote screen shows in the window", seen);
		} finally {
			s.close();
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
