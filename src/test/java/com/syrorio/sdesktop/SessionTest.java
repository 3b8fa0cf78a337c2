package com.syrorio.sdesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.gui.LicenseCountDialog;

import java.awt.Color;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The technician's Controller against the customer's side, over loopback; the screen and input parts run under Xvfb. */
public class SessionTest
{
	@Test
	public void wrongMachinePasswordIsRefusedOnBothSides() throws Exception
	{
		SessionPair s = new SessionPair();
		s.customer.setMachinePassword("secret");
		s.password = "guess";
		try {
			s.connect();
			fail("connected with a wrong password");
		} catch (Exception e) {
			assertEquals("Wrong machine password", s.customerFailure.getMessage());
		}
		assertEquals("Invalid Password", s.techFailure.getMessage());
		assertEquals(null, s.waitFor("connected", 0));
		s.close();
	}

	@Test
	public void sessionShowsTheScreenAndPlaysKeys() throws Exception
	{
		final BlockingQueue<Integer> keys = new ArrayBlockingQueue<Integer>(10);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(e -> {
			if (e.getID() == KeyEvent.KEY_PRESSED)
				keys.add(e.getKeyCode());
			return false;
		});
		final JFrame[] w = new JFrame[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new JFrame();
			w[0].setUndecorated(true);
			JPanel p = new JPanel();
			p.setBackground(Color.BLUE);
			w[0].setContentPane(p);
			w[0].setBounds(0, 0, 200, 160);
			w[0].setVisible(true);
			w[0].toFront();
			w[0].requestFocus();
		});
		SessionPair s = new SessionPair();
		s.customer.setMachinePassword("secret");
		s.customer.setEvaluationUses(30);
		s.password = "secret";
		SimpleDesktop.MACHINEPASS = null;
		try {
			new Robot().waitForIdle();
			s.connect();
			assertNotNull(s.waitFor("setConnected true", 1000));
			assertEquals("licence 30 " + LicenseCountDialog.getStandardWait(30), s.waitFor("licence", 0));
			assertNotNull(s.waitFor("password?", 0));

			s.tech.requestScreen(0, 0, 400, 300);
			String[] size = s.waitFor("size ", 10000).substring(5).split("x");
			assertTrue(waitForPixel(s, 100, 80, Color.BLUE));

			Thread.sleep(250);
			// the packed request form carries the scaling in its bits
			CentralDebugging.SCR_USE_MINIMAL_ENCODING = true;
			s.tech.setScaling(151);
			assertNotNull("half size after scaling", s.waitFor("size " + Integer.parseInt(size[0]) / 2 + "x" + Integer.parseInt(size[1]) / 2, 10000));
			assertTrue(waitForPixel(s, 50, 40, Color.BLUE));

			s.tech.sendMouseMove(50, 40);
			s.tech.sendKeyDown(KeyEvent.VK_A, 0, 0);
			s.tech.sendKeyUp(KeyEvent.VK_A, 0, 0);
			assertEquals(Integer.valueOf(KeyEvent.VK_A), keys.poll(10, TimeUnit.SECONDS));
		} finally {
			CentralDebugging.SCR_USE_MINIMAL_ENCODING = false;
			s.close();
			w[0].dispose();
		}
	}

	static boolean waitForPixel(SessionPair s, int x, int y, Color c) throws InterruptedException
	{
		for (int i = 0; i < 200; i++, Thread.sleep(50))
			if (x < s.screen.getWidth() && y < s.screen.getHeight() && s.screen.getRGB(x, y) == c.getRGB())
				return true;
		return false;
	}
}
