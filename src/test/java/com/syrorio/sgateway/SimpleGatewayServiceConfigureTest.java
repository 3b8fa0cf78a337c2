package com.syrorio.sgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;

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
}
