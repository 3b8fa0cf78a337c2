package com.syrorio.sdesktop;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.util.ResourceBundle;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import com.syrorio.SafeResourceBundle;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.client.gui.GUI;
import com.syrorio.shelp.util.CustomerInfo;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SimpleHelpLiquidLnfFrame;

/**
 * The technician application: the session window and the settings every part of the session reads.
 */
public class SimpleDesktop
{
	/** The bytes of the default translation, as shipped beside the classes */
	public static byte[] DEFLANG_SRC;
	public static ResourceBundle DEFLANG;

	public static String MACHINEPASS = null;
	public static String TECHPASS = null;
	public static String TARGET_ID = null;
	public static CustomerInfo TARGET = null;
	public static String[] LAUNCH_ARGS = new String[0];
	public static boolean CONNECT_TO_PROXY = true;

	static
	{
		try
		{
			DEFLANG_SRC = SimpleDesktop.class.getResourceAsStream("/default_translation.txt").readAllBytes();
			DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(DEFLANG_SRC));
		}
		catch (Exception e)
		{
			throw new RuntimeException("Default translation missing", e);
		}
	}

	JFrame frame;
	Controller controller;
	GUI gui;
	boolean applet;

	/**
	 * Opens the session window.
	 * @param applet true when the window lives inside another program; false closes the program with it
	 */
	public SimpleDesktop(boolean applet, Branding branding)
	{
		this.applet = applet;
		controller = new Controller();
		final Runnable build = new Runnable()
		{
			public void run()
			{
				frame = new SimpleHelpLiquidLnfFrame(TARGET != null ? TARGET.toString() : TARGET_ID != null ? TARGET_ID : "");
				try
				{
					frame.setIconImage(Branding.getLogo32(true).getImage());
				}
				catch (Throwable t)
				{}
				gui = new GUI(frame, controller, true);
				controller.setGUI(gui);
				frame.setContentPane(gui);
				frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				frame.addWindowListener(gui);
				if (!SimpleDesktop.this.applet)
				{
					frame.addWindowListener(new WindowAdapter()
					{
						public void windowClosed(WindowEvent e)
						{
							System.exit(0);
						}
					});
				}
				Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();
				int w = Math.min(1100, scr.width);
				int h = Math.min(800, scr.height);
				frame.setBounds((scr.width - w) / 2, (scr.height - h) / 2, w, h);
				frame.setVisible(true);
			}
		};
		try
		{
			if (SwingUtilities.isEventDispatchThread())
			{
				build.run();
			}
			else
			{
				SwingUtilities.invokeAndWait(build);
			}
		}
		catch (Exception e)
		{
			throw new RuntimeException("Could not open the session window", e);
		}
	}

	public JFrame getFrame()
	{
		return frame;
	}

	/**
	 * Connects through the server at settings.host:settings.port to the customer of session
	 * settings.id and runs the session; with settings.retry, tries again every 5 s until it
	 * connects or the window is closed.
	 */
	public void connectToProxy(ProxyConnectSettings settings) throws Exception
	{
		String name = settings.techname != null && settings.techname.length() > 0 ? settings.techname : settings.username;
		if (name == null)
		{
			name = "";
		}
		while (true)
		{
			NodeLink nl = null;
			try
			{
				gui.setStatus(DEFLANG.getString("REQUESTING_REMOTE_SCREEN"), settings.host + ":" + settings.port);
				nl = SHelpNodelinkConnector.getConnection(settings.host, settings.port, null);
				nl.addLinkStatusListener(gui.getNorthPanel().getNodeLinkStatusListener());
				SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_TECHNICIAN, settings.id, name);
				controller.connectToProxy(nl, nl.getInputStream(), nl.getOutputStream(), name);
				return;
			}
			catch (Exception e)
			{
				gui.setStatus(DEFLANG.getString("CONNECTION_FAILED") + ": " + e.getMessage(), "");
				try
				{
					nl.stop();
				}
				catch (Exception x)
				{}
				if (!settings.retry || !gui.isReconnectEnabled() || !frame.isDisplayable())
				{
					throw e;
				}
			}
			Thread.sleep(5000);
		}
	}

	public static class ProxyConnectSettings
	{
		public boolean retry;
		public boolean isMachine;
		public String group;
		public String host;
		public int port;
		public String username;
		public String password;
		public String id;
		public String techname;
	}
}
