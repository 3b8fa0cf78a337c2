package com.syrorio.sdesktop.client.gui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.ClientManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.ui.NodeLinkStatusPanel;
import com.syrorio.sdesktop.SessionPair;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.client.controller.Controller;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.server.controller.GrabSpec;
import com.syrorio.sdesktop.server.controller.ScreenChunkGrabber;
import com.syrorio.sdesktop.server.controller.ScreenChunkProcessor;
import com.syrorio.sgateway.AutomaticCustomer;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.sgateway.SimpleGatewayServiceConfigure;
import com.syrorio.shelp.applet.properties.StaticProperties;
import com.syrorio.shelp.util.EncryptedArgs;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;
import com.syrorio.utils.gui.LicenseCountDialog;
import com.syrorio.utils.message.Message;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.server.StandInServer;

/** Runs under Xvfb: the session window's strip over a GUI, driven as the technician clicks, against a recording controller. */
public class NorthPanelTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Every call the strip and its dialogs make on the controller: "name [args]"; args of the last call kept. */
	final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	volatile Object[] lastArgs;
	final ClientController rec = (ClientController) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {ClientController.class}, (p, m, a) -> {
				if (m.getName().equals("notifyGrabRectangleHasChanged"))
					return null;
				calls.add(m.getName() + (a == null ? "" : " " + Arrays.toString(a)));
				lastArgs = a;
				if (m.getName().equals("doAsyncRemoteCommand") && ((Message) a[1]).getType() == MSG.CMD_FETCH_LOGS) {
					Message r = new Message(MSG.CMD_FETCH_LOGS);
					r.append("customer log line");
					((CommandResponseListener) a[0]).response(r);
				}
				if (m.getReturnType() == int.class)
					return m.getName().equals("getFiltering") ? 51 : m.getName().equals("getUpdateDelay") ? 83 : 10;
				return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
			});
	JFrame frame;
	GUI gui;
	NorthPanel np;
	final AtomicReference<Throwable> thrown = new AtomicReference<Throwable>();
	final List<Window> before = Arrays.asList(Window.getWindows());

	@Before
	public void setUp() throws Exception
	{
		StaticProperties.FILE = tmp.newFile("session.properties");
		ClientManagement.SIMPLEHELP = true;
		ClientManagement.SIMPLEGATEWAY = false;
	}

	void open(final ClientController c) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			frame = new JFrame();
			gui = new GUI(frame, c, false);
			np = gui.getNorthPanel();
			frame.setContentPane(gui);
			frame.setSize(900, 600);
			frame.setVisible(true);
		});
	}

	@After
	public void tearDown() throws Exception
	{
		if (frame != null)
			SwingUtilities.invokeAndWait(() -> frame.dispose());
		ClientManagement.SIMPLEHELP = true;
		ClientManagement.SIMPLEGATEWAY = false;
	}

	/** Clicks an item or button on the EDT without waiting (it may open a modal dialog). */
	void click(final Object o)
	{
		SwingUtilities.invokeLater(() -> {
			try {
				np.actionPerformed(o, true);
			} catch (Throwable t) {
				thrown.set(t);
			}
		});
	}

	/** Waits for the EDT to finish what was queued (dialogs closed). */
	void settle() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {});
		assertNull("the action threw", thrown.get());
	}

	/** A component of this type that passes ok in a window this test opened, waiting up to 5 s for it. */
	<T> T find(Class<T> type, Predicate<T> ok) throws Exception
	{
		for (int i = 0; i < 100; i++) {
			Window[] ws = Window.getWindows();
			for (int j = ws.length - 1; j >= 0; j--) {
				T t = ws[j].isShowing() && !before.contains(ws[j]) ? find(ws[j], type) : null;
				if (t != null && ok.test(t))
					return t;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no " + type.getSimpleName() + " shown");
	}

	<T> T find(Class<T> type) throws Exception
	{
		return find(type, t -> true);
	}

	JOptionPane input() throws Exception
	{
		return find(JOptionPane.class, p -> find(p, JTextField.class) != null);
	}

	static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents()) {
				T t = find(k, type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Presses the button with this text in the window that holds c (without waiting: it may open a dialog). */
	static void press(Component c, String text)
	{
		for (AbstractButton b : buttons(SwingUtilities.getWindowAncestor(c), new ArrayList<AbstractButton>()))
			if (text.equals(b.getText())) {
				SwingUtilities.invokeLater(() -> b.doClick());
				return;
			}
		throw new AssertionError("no button " + text);
	}

	static List<AbstractButton> buttons(Component c, List<AbstractButton> l)
	{
		if (c instanceof AbstractButton)
			l.add((AbstractButton) c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				buttons(k, l);
		return l;
	}

	void choose(final File f) throws Exception
	{
		final JFileChooser fc = find(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> {
			if (f == null)
				fc.cancelSelection();
			else {
				fc.setSelectedFile(f);
				fc.approveSelection();
			}
		});
	}

	static void waitUntil(String what, Supplier<Boolean> b) throws Exception
	{
		for (int i = 0; i < 100 && !b.get(); i++)
			Thread.sleep(50);
		assertTrue(what, b.get());
	}

	static String lang(String key)
	{
		return SimpleDesktop.DEFLANG.getString(key);
	}

	@Test
	public void menuItemsAndButtonsReachTheControllerAndTheWindow() throws Exception
	{
		open(rec);
		assertFalse(np.opt_menu.isEnabled());
		gui.connected();
		settle();
		assertTrue("controls on once connected", np.opt_menu.isEnabled() && np.clip_send.isEnabled());
		assertTrue(gui.view.textEcho);
		assertEquals("defaults, then screen updates", "[setCompression [101], setFiltering [51], setScaling [150], setContinuousRequestScreen [true], requestScreen]",
				calls.toString());
		calls.clear();
		click(np.clip_send);
		click(np.clip_get);
		click(np.opt_cad);
		click(np.opt_sguninstall);
		click(np.cont_show);
		click(np.echo_show);
		settle();
		assertEquals("[sendClipboard, fetchClipboard, sendControlAltDelete, requestSimpleGatewayUninstallation]", calls.toString());
		assertFalse(gui.view.controlEnabled);
		assertFalse(gui.view.textEcho);
		assertEquals("false", StaticProperties.getProp(StaticProperties.PROP_TEXTECHO));

		calls.clear();
		click(np.auto_refresh);
		waitUntil("screen updates turned off", () -> calls.size() > 0);
		assertEquals("[setContinuousRequestScreen [false]]", calls.toString());

		SwingUtilities.invokeAndWait(() -> np.mode_switch.doClick());
		SwingUtilities.invokeAndWait(() -> np.mode_diagnostics.doClick());
		assertEquals(GUI.DIAGNOSTICS, gui.mode);
		assertTrue(np.view_diagnostics.isSelected());
		click(np.view_north);
		click(np.view_east);
		settle();
		assertFalse("menu strip hidden", np.isVisible());
		assertFalse("chat hidden", gui.chatPanel.isVisible());

		click(np.opt_command);
		JOptionPane pane = input();
		SwingUtilities.invokeAndWait(() -> find(pane, JTextField.class).setText("ls -l"));
		press(pane, lang("OK"));
		settle();
		assertEquals("runProgram [ls -l, .]", calls.get(calls.size() - 1));

		click(np.opt_reboot);
		JRadioButton normal = find(JRadioButton.class);
		press(normal, lang("REBOOT_SAFE_MODE"));
		press(normal, lang("RESTART"));
		settle();
		assertEquals("sendRemoteReboot [true]", calls.get(calls.size() - 1));

		click(np.view_end);
		settle();
		assertEquals("closeConnection", calls.get(calls.size() - 1));
		assertFalse(gui.isReconnectEnabled());
	}

	@Test
	public void hiddenMenuStripComesBackWithF2FromTheScreenOrTheChatAndTheCustomerGetsNoKey() throws Exception
	{
		open(rec);
		gui.connected();
		settle();
		calls.clear();
		for (Component c : new Component[] {gui.view, gui.chatInput}) {
			click(np.view_north);
			settle();
			assertFalse("menu strip hidden", np.isVisible());
			SwingUtilities.invokeAndWait(() -> {
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
				c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F2, KeyEvent.CHAR_UNDEFINED));
			});
			assertTrue("menu strip back", np.isVisible());
		}
		assertEquals("[]", calls.toString());
	}

	@Test
	public void chatFieldKeepsTheKeysWhenTheWindowIsActivated() throws Exception
	{
		open(rec);
		SwingUtilities.invokeAndWait(() -> gui.chatInput.requestFocusInWindow());
		waitUntil("chat field focused", () -> gui.chatInput.isFocusOwner());
		SwingUtilities.invokeAndWait(() -> gui.windowActivated(new WindowEvent(frame, WindowEvent.WINDOW_ACTIVATED)));
		Thread.sleep(300);
		settle();
		assertTrue(gui.chatInput.isFocusOwner());
	}

	@Test
	public void chatPanelComesBackAtTheWidthItHad() throws Exception
	{
		open(rec);
		SwingUtilities.invokeAndWait(() -> {
			gui.split.setDividerLocation(gui.split.getWidth() - 300);
			frame.validate();
		});
		int width = gui.chatPanel.getWidth();
		click(np.view_east);
		click(np.view_east);
		settle();
		SwingUtilities.invokeAndWait(() -> frame.validate());
		assertTrue(gui.chatPanel.isVisible());
		assertEquals(width, gui.chatPanel.getWidth());
	}

	@Test
	public void debugInfoWithTheCustomersLogsIsSavedToTheChosenTextFile() throws Exception
	{
		SessionPair s = new SessionPair();
		s.connect();
		try {
			open(s.tech);
			click(np.opt_getdebuginfo);
			choose(null);
			settle();

			click(np.opt_getdebuginfo);
			choose(new File(tmp.getRoot(), "debug"));
			settle();
			assertArrayEquals(new String[] {"debug.txt"}, tmp.getRoot().list((d, n) -> n.startsWith("debug")));
			String text = new String(Files.readAllBytes(new File(tmp.getRoot(), "debug.txt").toPath()), "UTF-8");
			assertTrue(text, text.startsWith("**** Session Debug Information ****"));
			String customer = text.substring(text.indexOf("**** Customer Side Information ****"));
			assertTrue(text, customer.contains(System.getProperty("java.version")));
		} finally {
			s.close();
		}
	}

	/** A session whose screen comes to the window's view, with a blue patch on the customer's screen shown in it. */
	SessionPair session(JFrame patch) throws Exception
	{
		SessionPair s = new SessionPair();
		open(s.tech);
		s.techGui = gui;
		SwingUtilities.invokeAndWait(() -> {
			patch.setUndecorated(true);
			patch.getContentPane().setBackground(Color.BLUE);
			patch.setBounds(100, 80, 200, 160);
			patch.setVisible(true);
		});
		Thread t = new Thread(() -> {
			try {
				s.connect();
			} catch (Exception e) {
				thrown.set(e);
			}
		});
		t.start();
		JButton ok = find(JButton.class, b -> SwingUtilities.getWindowAncestor(b) instanceof LicenseCountDialog && b.isEnabled());
		SwingUtilities.invokeAndWait(ok::doClick);
		t.join(10000);
		waitUntil("the customer's screen arrives", () -> gui.view.getImage() != null && gui.view.getImage().getRGB(200, 160) == Color.BLUE.getRGB());
		return s;
	}

	@Test
	public void screenIsExportedToAnImageFile() throws Exception
	{
		JFrame patch = new JFrame();
		SessionPair s = session(patch);
		try {
			click(np.opt_expscr);
			choose(new File(tmp.getRoot(), "screen"));
			settle();
			BufferedImage img = ImageIO.read(new File(tmp.getRoot(), "screen.png"));
			assertEquals(gui.view.getImage().getWidth() + "x" + gui.view.getImage().getHeight(), img.getWidth() + "x" + img.getHeight());
			// the patch's corner: the file chooser, on this same display, covers its middle
			assertEquals(Color.BLUE.getRGB(), img.getRGB(110, 90));
		} finally {
			s.close();
			patch.dispose();
		}
	}

	@Test
	public void elevationReplyReachesTheStatusBar() throws Exception
	{
		JFrame patch = new JFrame();
		SessionPair s = session(patch);
		try {
			click(np.opt_elevate);
			JPasswordField pass = find(JPasswordField.class);
			SwingUtilities.invokeAndWait(() -> pass.setText("pw"));
			press(pass, lang("OK"));
			settle();
			waitUntil("elevated", () -> lang("REQ_ELEVATION_OK").equals(gui.status.getText()));
		} finally {
			s.close();
			patch.dispose();
		}
	}

	/** The session's link through the stand-in server to the customer of id s1, for a technician. */
	static NodeLink login(SessionPair t, StandInServer server) throws Exception
	{
		NodeLink nl = SHelpNodelinkConnector.getConnection("127.0.0.1", server.getPort(), null);
		SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_TECHNICIAN, "s1", "tech");
		t.tech.setGUI(t);
		t.tech.connectToProxy(nl, nl.getInputStream(), nl.getOutputStream(), "tech");
		return nl;
	}

	@Test(timeout = 30000)
	public void duplicateSessionRequestBringsASecondCustomerConnection() throws Exception
	{
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		StandInServer server = new StandInServer(settings);
		AutomaticCustomer customer = new AutomaticCustomer("127.0.0.1", server.getPort(), "s1");
		new Thread(() -> {
			try {
				customer.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		SessionPair first = new SessionPair(), second = new SessionPair();
		NodeLink a = login(first, server), b = null;
		try {
			// as the window does before it starts the second technician's program, which this test plays
			first.tech.requestDuplicateBackConnection();
			b = login(second, server);
			assertNotNull(second.waitFor("connected", 5000));
		} finally {
			a.stop();
			if (b != null)
				b.stop();
			server.close();
		}
	}

	@Test
	public void linkLightAndSessionTimerFollowTheLink() throws Exception
	{
		open(rec);
		NodeLinkStatusListener l = np.getNodeLinkStatusListener();
		l.linkOK();
		waitUntil("timer counts", () -> find(np.timer, JLabel.class).getText().equals("0:00:01"));
		assertEquals(lang("NLNK_CONNECTED"), find(np.nlinkstatus, NodeLinkStatusPanel.class).getToolTipText());
		l.linkDead("closed");
		assertEquals(lang("NLNK_FINISHED") + ", closed", find(np.nlinkstatus, NodeLinkStatusPanel.class).getToolTipText());
		Thread.sleep(1100);
		assertEquals("stopped with the link", "0:00:01", find(np.timer, JLabel.class).getText());
	}

	@Test
	public void chatTranscriptIsSaved() throws Exception
	{
		open(rec);
		gui.getChatDocument().insertString(0, "tech: hello\ncustomer: hi\n", null);
		click(np.opt_transcript);
		choose(new File(tmp.getRoot(), "chat"));
		settle();
		assertEquals("tech: hello\ncustomer: hi\n", new String(Files.readAllBytes(new File(tmp.getRoot(), "chat.txt").toPath()), "UTF-8"));
	}

	@Test
	public void machineShortcutIsWrittenOnlyWithTheTechnicianPassword() throws Exception
	{
		ClientManagement.SIMPLEHELP = false;
		ClientManagement.SIMPLEGATEWAY = true;
		SimpleDesktop.TECHPASS = "tp";
		SimpleDesktop.LAUNCH_ARGS = new String[] {"host", "8080", "machine 1"};
		open(rec);
		File link = new File(tmp.getRoot(), "Machine 1");
		File[] made = null;
		try {
			click(np.opt_shortcut);
			choose(link);
			JPasswordField pass = find(JPasswordField.class);
			SwingUtilities.invokeAndWait(() -> pass.setText("wrong"));
			press(pass, lang("OK"));
			press(find(JOptionPane.class, p -> lang("INCORRECT_PASSWORD").equals(p.getMessage())), lang("OK"));
			settle();
			assertFalse(new File("runner.cfg").exists());

			click(np.opt_shortcut);
			choose(link);
			JPasswordField pass2 = find(JPasswordField.class);
			SwingUtilities.invokeAndWait(() -> pass2.setText("tp"));
			press(pass2, lang("OK"));
			settle();
			made = new File(".").listFiles((d, n) -> n.startsWith("scut"));
			String id = new File(Files.readSymbolicLink(link.toPath()).toString()).getName();
			assertEquals(new File(id).getCanonicalPath(), Files.readSymbolicLink(link.toPath()).toString());
			assertTrue(new File(id).canExecute());
			String script = new String(Files.readAllBytes(new File(id).toPath()), "UTF-8");
			assertTrue(script, script.startsWith("#!/bin/sh\ncd \"" + new File(".").getCanonicalPath() + "\"\n"));
			assertTrue(script, script.contains(" com.syrorio.shelp.tech.AutomaticTechHelpUi ENCARGS_" + id + "  &"));
			String cfg = new String(Files.readAllBytes(new File("runner.cfg").toPath()), "UTF-8");
			assertTrue(cfg, cfg.startsWith(id + "=") && cfg.endsWith(" com.syrorio.shelp.tech.AutomaticTechHelpUi ENCARGS_" + id + "\n"));
			try (InputStream in = NorthPanel.class.getResourceAsStream("/exegreen.exe")) {
				assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(id + ".exe").toPath()));
			}
			assertArrayEquals(SimpleDesktop.LAUNCH_ARGS, EncryptedArgs.decryptArgs("ENCARGS_" + id, true));
		} finally {
			new File("runner.cfg").delete();
			if (made != null)
				for (File f : made)
					f.delete();
		}
	}

	@Test
	public void tuningIsAppliedAndSavedForTheNextSession() throws Exception
	{
		open(rec);
		calls.clear();
		click(np.tun_show);
		JSlider depth = find(JSlider.class);
		SwingUtilities.invokeAndWait(() -> depth.setValue(32));
		press(depth, lang("SLOW_CONNECTION"));
		press(depth, lang("OK"));
		settle();
		assertEquals("[isColour, getColourDepth, getUpdateDelay, getFiltering, setColourDepth [32], setFiltering [52], requestScreenResend]",
				calls.toString());
		assertEquals("32", StaticProperties.getProp(StaticProperties.PROP_COLDEPTH));
		assertEquals("small", StaticProperties.getProp(StaticProperties.PROP_FILTERING));
	}

	@Test
	public void gatewayInstallSendsTheSettingsEnteredToTheController() throws Exception
	{
		open(rec);
		click(np.opt_sginstall);
		SimpleGatewayServiceConfigure panel = find(SimpleGatewayServiceConfigure.class);
		Field name = SimpleGatewayServiceConfigure.class.getDeclaredField("name");
		name.setAccessible(true);
		SwingUtilities.invokeAndWait(() -> ((JTextField) find((Component) field(name, panel), JTextField.class)).setText("Front desk"));
		press(panel, lang("ADD"));
		JOptionPane pane = input();
		SwingUtilities.invokeAndWait(() -> find(pane, JTextField.class).setText("127.0.0.1:8080"));
		press(pane, lang("OK"));
		press(panel, lang("CONTINUE"));
		settle();
		assertEquals("requestSimpleGatewayInstallation", calls.get(calls.size() - 1).split(" ")[0]);
		SimpleGatewayConfig config = new SimpleGatewayConfig(((SimpleGatewayConfig) lastArgs[0]).save(true), true);
		assertEquals("Front desk", config.getName());
		assertArrayEquals(new String[] {"http://127.0.0.1:8080"}, config.getURLs());
	}

	static Object field(Field f, Object o)
	{
		try {
			return f.get(o);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	/** The grabber's chunk size for a filtering code: the x of the second chunk of a first, full grab. */
	static int chunkSize(int fil) throws Exception
	{
		final List<Integer> xs = new ArrayList<Integer>();
		new ScreenChunkGrabber(() -> 0L).processChanges(new GrabSpec(0, 0, 300, 40, 3, fil, 105, 256, 0L, null, false),
				new ScreenChunkProcessor() {
					public void beginProcessingPixels(GrabSpec s) {}
					public void processPixels(GrabSpec s, NonNativeLogicalArray d, LogicalArray p, int x, int y, boolean i) { xs.add(x); }
					public void endProcessingPixels(GrabSpec s) {}
				});
		return xs.get(1);
	}

	@Test
	public void filteringCodesMatchTheGrabbersChunkSizes() throws Exception
	{
		Controller c = new Controller();
		open(c);
		assertTrue("average is the default", np.fil_scan.isSelected());
		assertEquals(64, chunkSize(c.getFiltering()));
		np.setFiltering(52);
		assertTrue(np.fil_pix.isSelected());
		assertEquals("a slow connection gets the smallest chunks", 32, chunkSize(c.getFiltering()));
		np.setFiltering(53);
		assertTrue(np.fil_scan64.isSelected());
		assertEquals("a fast connection gets the largest chunks", 128, chunkSize(c.getFiltering()));
	}
}
