package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.ClientUserInterface;
import com.syrorio.shelp.util.EncodedArgs;
import com.syrorio.shelp.util.GlassOptionPane;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.VMFork;
import com.syrorio.utils.gui.LicenseCountDialog;
import com.syrorio.utils.os.SystemInfo;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.StyledDocument;

/**
 * The technician's session window's content: the remote screen (or the file transfer,
 * diagnostics or whiteboard view), the chat beside it and the status bar below.
 */
public class GUI extends JPanel implements ClientUserInterface, WindowListener, ActionListener, ChangeListener, KeyEventDispatcher
{
	static final String SCREEN = "screen", FILES = "files", DIAGNOSTICS = "diagnostics", WHITEBOARD = "whiteboard";

	ClientController controller;
	JFrame frame;
	boolean showHelp;
	boolean reconnect = true;

	JComponent north = null;
	NorthPanel northPanel;
	ScreenView view;
	JScrollPane scroll;
	WhiteboardPanel wboard;
	FileTransferPanel files;
	JTextArea diagnostics = new JTextArea();
	CardLayout cards = new CardLayout();
	JPanel centre = new JPanel(cards);
	String mode = SCREEN;

	DefaultStyledDocument chatDoc = new DefaultStyledDocument();
	JTextPane chatText = new JTextPane(chatDoc);
	JTextField chatInput = new JTextField();
	JPanel chatPanel = new JPanel(new BorderLayout());
	JSplitPane split;
	int chatWidth = 220;

	JLabel status = new JLabel(" ");
	JProgressBar progress = new JProgressBar();
	JPanel statusBar = new JPanel(new BorderLayout());

	public GUI(JFrame frame, ClientController controller, boolean showHelp)
	{
		super(new BorderLayout());
		this.frame = frame;
		this.controller = controller;
		this.showHelp = showHelp;

		view = new ScreenView(controller);
		scroll = new JScrollPane(view);
		scroll.getViewport().addChangeListener(this);
		wboard = new WhiteboardPanel(controller);
		files = new FileTransferPanel(controller);

		JPanel diag = new JPanel(new BorderLayout());
		diagnostics.setEditable(false);
		diagnostics.setText(SystemInfo.getFullInfo());
		diag.add(new JScrollPane(diagnostics), BorderLayout.CENTER);

		centre.add(scroll, SCREEN);
		centre.add(files, FILES);
		centre.add(diag, DIAGNOSTICS);
		centre.add(new JScrollPane(wboard), WHITEBOARD);

		chatText.setEditable(false);
		chatPanel.add(new JLabel(SimpleDesktop.DEFLANG.getString("CHAT")), BorderLayout.NORTH);
		chatPanel.add(new JScrollPane(chatText), BorderLayout.CENTER);
		chatPanel.add(chatInput, BorderLayout.SOUTH);
		chatPanel.setPreferredSize(new Dimension(chatWidth, 200));
		chatInput.addActionListener(this);

		split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, centre, chatPanel);
		split.setResizeWeight(1.0);
		add(split, BorderLayout.CENTER);

		JPanel right = new JPanel();
		right.add(progress);
		statusBar.add(status, BorderLayout.CENTER);
		statusBar.add(right, BorderLayout.EAST);
		add(statusBar, BorderLayout.SOUTH);

		northPanel = new NorthPanel(controller, this, showHelp);
		setNorthPanel(northPanel);
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
	}

	public NorthPanel getNorthPanel()
	{
		return northPanel;
	}

	/**
	 * Puts the session's menu and button strip above the screen.
	 */
	public void setNorthPanel(JComponent north)
	{
		if (this.north != null)
		{
			remove(this.north);
		}
		this.north = north;
		add(north, BorderLayout.NORTH);
		revalidate();
	}

	static void onSwing(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	static void onSwingAndWait(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
			return;
		}
		try
		{
			SwingUtilities.invokeAndWait(r);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// ClientUserInterface

	public void setStatus(final String text, final String details)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				status.setText(text == null || text.length() == 0 ? " " : text);
				if (details != null)
				{
					status.setToolTipText(details.length() == 0 ? null : details);
				}
			}
		});
	}

	public void setProgressMax(final int max)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				progress.setMaximum(max);
			}
		});
	}

	public void setProgress(final int p)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				progress.setValue(p);
			}
		});
	}

	public String requestMachinePassword()
	{
		final String[] ret = new String[1];
		onSwingAndWait(new Runnable()
		{
			public void run()
			{
				JPasswordField pass = new JPasswordField(16);
				JPanel p = new JPanel(new BorderLayout());
				p.add(new JLabel(SimpleDesktop.DEFLANG.getString("MACHINE_PASSWORD")), BorderLayout.NORTH);
				p.add(pass, BorderLayout.CENTER);
				if (GlassOptionPane.showConfirmDialog(frame, p, SimpleDesktop.DEFLANG.getString("PASSWORD"),
						ImageLoader.getImageIcon("images/48/general/warning.png")))
				{
					ret[0] = new String(pass.getPassword());
				}
			}
		});
		return ret[0];
	}

	public void doLicenseWait(final int eval_uses, final int eval_wait)
	{
		onSwingAndWait(new Runnable()
		{
			public void run()
			{
				LicenseCountDialog d = new LicenseCountDialog(frame, SimpleDesktop.DEFLANG.getString("EVALUATION_TITLE"),
						SimpleDesktop.DEFLANG.getString("EVALUATION_BEFORE") + " ",
						" " + SimpleDesktop.DEFLANG.getString("EVALUATION_AFTER"), eval_uses, eval_wait);
				d.setVisible(true);
			}
		});
	}

	public void connected()
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				northPanel.enableMainControls();
				northPanel.connected();
				view.requestFocusInWindow();
			}
		});
	}

	public void setConnected(final boolean connected, final String ip)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				view.setEnabled(connected);
				chatInput.setEnabled(connected);
				if (connected && SimpleDesktop.TARGET != null)
				{
					frame.setTitle(SimpleDesktop.TARGET.toString());
				}
			}
		});
	}

	public Rectangle getGrabRectangle()
	{
		if (view.getImage() == null)
		{
			return new Rectangle(0, 0, 4096, 4096);
		}
		Rectangle r = scroll.getViewport().getViewRect();
		if (r.width <= 0 || r.height <= 0)
		{
			return new Rectangle(0, 0, view.getImage().getWidth(), view.getImage().getHeight());
		}
		return r;
	}

	public JFrame getParentFrame()
	{
		return frame;
	}

	public BufferedImage getWhiteboard()
	{
		return wboard.getImage();
	}

	public void setRemoteWhiteboard(final BufferedImage img)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				wboard.setImage(img);
			}
		});
	}

	public void setRemoteScreenSize(final int w, final int h)
	{
		view.setRemoteSize(w, h);
		onSwing(new Runnable()
		{
			public void run()
			{
				view.revalidate();
				view.repaint();
				if (wboard.getImage().getWidth() != w || wboard.getImage().getHeight() != h)
				{
					wboard.clear(w, h);
				}
			}
		});
		controller.notifyGrabRectangleHasChanged();
	}

	public void paintRemoteScreen(int x, int y, int w, int h, int[] pixels)
	{
		view.paintPixels(x, y, w, h, pixels);
	}

	public void addChatMessage(final String from, final String text)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				try
				{
					chatDoc.insertString(chatDoc.getLength(), from + ": " + text + "\n", null);
					chatText.setCaretPosition(chatDoc.getLength());
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				chatPanel.setVisible(true);
			}
		});
	}

	public void disableDesktop()
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				northPanel.disableDesktop();
			}
		});
		setControlEnabled(false);
		setStatus(SimpleDesktop.DEFLANG.getString("REMOTE_DESKTOP_DISABLED"), "");
	}

	public void disableChat()
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				northPanel.disableChat();
				chatInput.setEnabled(false);
				chatPanel.setVisible(false);
			}
		});
	}

	public void setTransferProgress(final int ID, final long done, final long total)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				files.setProgress(ID, done, total);
			}
		});
	}

	public void transferFinished(final int ID, final boolean ok, final String message)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				files.finished(ID, ok, message);
			}
		});
	}

	// for the menu strip

	public void keyPressed(int code)
	{
		keyPressed(code, true);
	}

	/**
	 * The window's own keys: F1 chat, F2 menu strip, F3 status bar, F12 full screen.
	 */
	public void keyPressed(int code, boolean fromUser)
	{
		if (code == KeyEvent.VK_F1)
		{
			if (chatPanel.isVisible())
			{
				chatWidth = chatPanel.getWidth();
			}
			chatPanel.setVisible(!chatPanel.isVisible());
			split.setDividerLocation(split.getWidth() - split.getInsets().right - split.getDividerSize() - chatWidth);
		}
		else if (code == KeyEvent.VK_F2 && north != null)
		{
			north.setVisible(!north.isVisible());
		}
		else if (code == KeyEvent.VK_F3)
		{
			statusBar.setVisible(!statusBar.isVisible());
		}
		else if (code == KeyEvent.VK_F12)
		{
			if ((frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH)
			{
				frame.setExtendedState(Frame.NORMAL);
			}
			else
			{
				frame.setExtendedState(Frame.MAXIMIZED_BOTH);
			}
		}
		revalidate();
	}

	/**
	 * The window's own keys pressed anywhere in it go to keyPressed, not to the customer.
	 */
	public boolean dispatchKeyEvent(KeyEvent e)
	{
		int code = e.getKeyCode();
		if ((code != KeyEvent.VK_F1 && code != KeyEvent.VK_F2 && code != KeyEvent.VK_F3 && code != KeyEvent.VK_F12)
				|| !SwingUtilities.isDescendingFrom(e.getComponent(), this))
		{
			return false;
		}
		if (e.getID() == KeyEvent.KEY_PRESSED)
		{
			keyPressed(code);
		}
		return true;
	}

	void setMode(String m)
	{
		mode = m;
		cards.show(centre, m);
		if (m == FILES)
		{
			files.listRemote();
		}
		else if (m == SCREEN)
		{
			getKeyFocus();
		}
	}

	public void setRemoteScreenMode()
	{
		setMode(SCREEN);
	}

	public void setFileTransferMode()
	{
		setMode(FILES);
	}

	public void setDiagnosticsMode()
	{
		setMode(DIAGNOSTICS);
	}

	public void setWhiteboardMode()
	{
		setMode(WHITEBOARD);
	}

	public void disableReconnect()
	{
		reconnect = false;
	}

	public boolean isReconnectEnabled()
	{
		return reconnect;
	}

	public void setControlEnabled(boolean b)
	{
		view.controlEnabled = b;
	}

	public void setTextEcho(boolean b)
	{
		view.textEcho = b;
	}

	public StyledDocument getChatDocument()
	{
		return chatDoc;
	}

	public void getKeyFocus()
	{
		view.requestFocusInWindow();
	}

	public void exportScreen()
	{
		export(view.getImage());
	}

	public void exportWhiteboard()
	{
		export(wboard.getImage());
	}

	public void exportScreenAndWhiteboard()
	{
		BufferedImage scr = view.getImage();
		BufferedImage wb = wboard.getImage();
		if (scr == null)
		{
			export(wb);
			return;
		}
		BufferedImage both = new BufferedImage(scr.getWidth() + wb.getWidth(), Math.max(scr.getHeight(), wb.getHeight()), BufferedImage.TYPE_INT_RGB);
		Graphics g = both.getGraphics();
		g.drawImage(scr, 0, 0, null);
		g.drawImage(wb, scr.getWidth(), 0, null);
		g.dispose();
		export(both);
	}

	void export(BufferedImage img)
	{
		if (img == null)
		{
			return;
		}
		JFileChooser fc = new JFileChooser();
		fc.setApproveButtonText(SimpleDesktop.DEFLANG.getString("SAVE"));
		File file = GlassOptionPane.showFileChooser(frame, SimpleDesktop.DEFLANG.getString("EXPORT_SCREEN_TO_IMAGE"), fc);
		if (file == null)
		{
			return;
		}
		if (!file.getName().toLowerCase().endsWith(".png"))
		{
			file = new File(file.getPath() + ".png");
		}
		try
		{
			ImageIO.write(img, "png", file);
		}
		catch (Exception e)
		{
			GlassOptionPane.showErrorDialog(frame, e.getMessage(), SimpleDesktop.DEFLANG.getString("EXPORT_SCREEN_TO_IMAGE"),
					ImageLoader.getImageIcon("images/48/general/error.png"));
		}
	}

	/**
	 * Opens a second session window on the same customer, who is asked for a second connection.
	 */
	public void startDuplicateConnection()
	{
		try
		{
			controller.requestDuplicateBackConnection();
			VMFork fork = new VMFork("com.syrorio.shelp.tech.TechHelpUi", new String[] {EncodedArgs.encodeArgs(SimpleDesktop.LAUNCH_ARGS)});
			System.out.println("Starting duplicate session: " + fork);
			fork.fork();
		}
		catch (Exception e)
		{
			setStatus(SimpleDesktop.DEFLANG.getString("CONNECTION_FAILED") + ": " + e.getMessage(), "");
		}
	}

	// events

	public void actionPerformed(ActionEvent e)
	{
		Object src = e.getSource();
		if (src == chatInput)
		{
			String text = chatInput.getText();
			// the customer's side echoes the line back into the chat
			if (text.trim().length() > 0)
			{
				controller.sendMessage(text);
			}
			chatInput.setText("");
		}
	}

	public void stateChanged(ChangeEvent e)
	{
		controller.notifyGrabRectangleHasChanged();
	}

	public void windowClosing(WindowEvent e)
	{
		disableReconnect();
		try
		{
			controller.closeConnection();
		}
		catch (Exception x)
		{
			x.printStackTrace();
		}
		frame.dispose();
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void windowClosed(WindowEvent e)
	{
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowActivated(WindowEvent e)
	{
	}

	public void windowDeactivated(WindowEvent e)
	{
	}
}
