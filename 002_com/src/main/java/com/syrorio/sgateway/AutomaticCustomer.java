package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ServerConnection;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.sdesktop.server.controller.ChatServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerController;
import com.syrorio.shelp.util.ProxyOverride;
import com.syrorio.shelp.util.EncodedArgs;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.SimpleHelpLiquidLnf;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The customer's side of a session, started by the gateway with one encoded argument holding the
 * server's host, port and the session id: connects to the server under that id and serves the
 * technician who joins it, until the session ends.
 */
public class AutomaticCustomer implements ServerUserInterface
{
	String host;
	int port;
	String id;
	String name;
	SDesktopServerController controller = new SDesktopServerController(this);
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	JFrame chatFrame = null;
	JTextArea chatText;
	ServerConnection chatWith;

	public AutomaticCustomer(String host, int port, String id)
	{
		this.host = host;
		this.port = port;
		this.id = id;
		try
		{
			name = InetAddress.getLocalHost().getHostName();
		}
		catch (Exception e)
		{
			name = "customer";
		}
		controller.setDuplicateConnectionHandler(new Runnable()
		{
			public void run()
			{
				try
				{
					connect();
				}
				catch (Exception e)
				{
					System.out.println("[AutomaticCustomer] duplicate connection failed: " + e);
				}
			}
		});
	}

	/**
	 * Connects under the session id and runs the handshake with the technician the server pairs us with.
	 */
	public void connect() throws Exception
	{
		NodeLink nl = SHelpNodelinkConnector.getConnection(host, port, null);
		controller.setEvaluationUses(SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_CUSTOMER, id, name));
		controller.acceptConnection(nl, nl.getInputStream(), nl.getOutputStream(), host, port);
	}

	/**
	 * Takes this machine's name, password and proxy from the gateway's serviceconfig.xml, found in
	 * the working folder or up to two folders above it (the gateway runs us in sgversions/version).
	 */
	public void loadGatewayConfig() throws Exception
	{
		File dir = new File(System.getProperty("user.dir"));
		for (int i = 0; i < 3 && dir != null; i++, dir = dir.getParentFile())
		{
			File file = new File(dir, "serviceconfig.xml");
			if (file.exists())
			{
				SimpleGatewayConfig config = new SimpleGatewayConfig(file, true);
				controller.setMachinePassword(config.getPassword());
				if (config.getName() != null && config.getName().length() > 0)
				{
					name = config.getName();
				}
				if (config.getProxyHost() != null && config.getProxyHost().length() > 0)
				{
					ProxyOverride.PROXY_HOST = config.getProxyHost();
					ProxyOverride.PROXY_PORT = "" + config.getProxyPort();
					SimpleGatewayConfig.setJavaUrlProxyFromConfig(config);
				}
				System.out.println("[AutomaticCustomer] settings from " + file);
				return;
			}
		}
	}

	/**
	 * Serves the session; returns once no technician is connected any more.
	 */
	public void run() throws Exception
	{
		connect();
		while (controller.getConnectionCount() > 0)
		{
			Thread.sleep(1000);
			controller.checkConnections();
		}
	}

	public void printToConnectionLog(ServerConnection con, long time, String message)
	{
		System.out.println("[" + sdf.format(new Date(time)) + "] " + (con == null ? "" : con.getUser() + "@" + con.getHost() + ": ") + message);
	}

	public void chatMessageReceived(final ServerConnection con, final String from, final String text)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				chatWith = con;
				if (chatFrame == null)
				{
					makeChatFrame();
				}
				chatText.append(from + ": " + text + "\n");
				chatFrame.setVisible(true);
			}
		});
	}

	void makeChatFrame()
	{
		chatFrame = new JFrame(SimpleDesktop.DEFLANG.getString("CHAT_CUSTOMER_TITLE"));
		chatText = new JTextArea(12, 36);
		chatText.setEditable(false);
		final JTextField input = new JTextField();
		input.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				String text = input.getText();
				input.setText("");
				if (text.trim().length() == 0)
				{
					return;
				}
				chatText.append(SimpleDesktop.DEFLANG.getString("YOU") + ": " + text + "\n");
				try
				{
					chatWith.broadcastMessage(ChatServer.chatMessage(name, text));
				}
				catch (Exception x)
				{
					chatText.append(x.getMessage() + "\n");
				}
			}
		});
		chatFrame.getContentPane().add(new JScrollPane(chatText), BorderLayout.CENTER);
		chatFrame.getContentPane().add(input, BorderLayout.SOUTH);
		chatFrame.pack();
	}

	public void whiteboardReceived(ServerConnection con, final BufferedImage img)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				JFrame f = new JFrame(SimpleDesktop.DEFLANG.getString("WHITEBOARD_MODE"));
				f.getContentPane().add(new JScrollPane(new JLabel(new ImageIcon(img))));
				f.pack();
				f.setVisible(true);
			}
		});
	}

	/**
	 * @param args one encoded argument (or the plain list): host, port, session id
	 */
	public static void main(String[] args) throws Exception
	{
		if (args.length == 1)
		{
			args = EncodedArgs.unencodeArgs(args[0], true);
		}
		try
		{
			CentralDebugging.loadDebugSettings("AutomaticCustomer");
		}
		catch (Throwable t)
		{}
		try
		{
			UIManager.setLookAndFeel(new SimpleHelpLiquidLnf());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		if (args.length < 3)
		{
			System.out.println("Usage: AutomaticCustomer <host> <port> <session id>, as one encoded argument or three");
			System.exit(1);
		}
		try
		{
			AutomaticCustomer ac = new AutomaticCustomer(args[0], Integer.parseInt(args[1]), args[2]);
			ac.loadGatewayConfig();
			ac.run();
		}
		catch (Exception e)
		{
			System.out.println("[AutomaticCustomer] session failed: " + e);
			e.printStackTrace();
			System.exit(1);
		}
		System.exit(0);
	}
}
