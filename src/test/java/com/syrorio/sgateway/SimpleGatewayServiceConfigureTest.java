package com.syrorio.sgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under Xvfb: the window's panel loads a config, is edited and saves it. */
public class SimpleGatewayServiceConfigureTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	SimpleGatewayServiceConfigure panel;

	/** Answers the next input dialog with the text. */
	static void answer(final String text)
	{
		new Thread(() -> {
			for (int i = 0; i < 100; i++)
			{
				for (Window w : Window.getWindows())
					if (w instanceof JDialog && w.isShowing())
					{
						SwingUtilities.invokeLater(() -> {
							JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
							pane.setInputValue(text);
							pane.setValue(JOptionPane.OK_OPTION);
						});
						return;
					}
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException e)
				{
				}
			}
		}).start();
	}

	@Test
	public void loadsEditsAndSaves() throws Exception
	{
		File file = tmp.newFile("serviceconfig.xml");
		SimpleGatewayConfig c = new SimpleGatewayConfig();
		c.setName("box");
		c.setURLs(new String[] { "http://127.0.0.1:18765/" });
		c.setProxyHost("proxy");
		c.setProxyPort(3128);
		c.setPassword("pw");
		c.save(file, true);

		SwingUtilities.invokeAndWait(() -> {
			panel = new SimpleGatewayServiceConfigure(file);
			JFrame frame = new JFrame();
			frame.add(panel);
			frame.pack();
			frame.setVisible(true);
		});
		assertEquals("box", panel.name.getText());
		assertEquals("3128", panel.port.getText());
		assertTrue(panel.proxy.isSelected() && panel.usempass.isSelected() && !panel.login.isSelected());
		assertFalse(panel.save.isEnabled());

		answer("https://h:443");
		SwingUtilities.invokeAndWait(() -> {
			panel.action(panel.add);
			panel.proxy.doClick();
			panel.save.doClick();
		});
		assertFalse(SimpleGatewayServiceConfigure.dirty || panel.save.isEnabled());
		SimpleGatewayConfig r = new SimpleGatewayConfig(file, true);
		assertArrayEquals(new String[] { "http://127.0.0.1:18765/", "https://h:443" }, r.getURLs());
		assertNull(r.getProxyHost());
		assertEquals("pw", r.getPassword());
	}

	/** Answers every dialog that shows with OK (Yes), or closes it, until interrupted. */
	static Thread answerAll(final boolean close)
	{
		Thread t = new Thread(() -> {
			while (true)
			{
				SwingUtilities.invokeLater(() -> {
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing())
						{
							if (close)
								w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
							else
								((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).setValue(JOptionPane.OK_OPTION);
						}
				});
				try
				{
					Thread.sleep(200);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		t.start();
		return t;
	}

	/** Closes the window as its close box does; fails if the program would exit. */
	static void closeWindow(boolean closePrompt) throws Exception
	{
		SecurityManager old = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p)
			{
			}

			public void checkExit(int status)
			{
				throw new SecurityException("exit " + status);
			}
		});
		Thread answers = answerAll(closePrompt);
		try
		{
			SwingUtilities.invokeAndWait(() -> new SimpleGatewayServiceConfigure.ExitListener().windowClosing(null));
		}
		finally
		{
			answers.interrupt();
			System.setSecurityManager(old);
		}
	}

	@Test
	public void aFailedSaveKeepsTheChangesAndTheWindowOpen() throws Exception
	{
		File file = tmp.newFile("serviceconfig.xml");
		SimpleGatewayConfig c = new SimpleGatewayConfig();
		c.setName("box");
		c.setURLs(new String[] { "http://127.0.0.1:18765/" });
		c.save(file, true);
		SwingUtilities.invokeAndWait(() -> {
			panel = new SimpleGatewayServiceConfigure(file);
			panel.proxy.doClick();
			panel.port.setText("80x");
		});
		SimpleGatewayServiceConfigure.configure = panel;

		Thread answers = answerAll(false);
		SwingUtilities.invokeAndWait(() -> panel.save.doClick());
		answers.interrupt();
		assertTrue(SimpleGatewayServiceConfigure.dirty && panel.save.isEnabled());

		// Yes to saving, and the save fails again
		closeWindow(false);
		assertTrue(SimpleGatewayServiceConfigure.dirty);
		// the prompt closed without an answer
		closeWindow(true);
		assertTrue(SimpleGatewayServiceConfigure.dirty);
		assertNull(new SimpleGatewayConfig(file, true).getProxyHost());
	}
}
