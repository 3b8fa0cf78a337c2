package com.syrorio.utils.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.OverlayImageLoader;
import com.syrorio.utils.SuffixFileFilter;
import com.syrorio.utils.TrayNotifier;
import com.syrorio.utils.gui.checktree.CheckNodeSelectionListener;
import com.syrorio.utils.gui.checktree.IconCheckNode;
import com.syrorio.utils.gui.pagedproperties.PageListener;
import com.syrorio.utils.gui.pagedproperties.PropertiesPage;
import com.syrorio.utils.gui.pagedproperties.PropertiesPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Locale;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.LookAndFeel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs under Xvfb: the frames, panels and components of com.syrorio.utils(.gui) open and behave. */
public class ScreensTest
{
	static LookAndFeel before;

	/** PlafFrame and PlafFullFrame set the system look and feel for the whole JVM when they load. */
	@BeforeClass
	public static void keepLookAndFeel()
	{
		before = UIManager.getLookAndFeel();
	}

	@AfterClass
	public static void restoreLookAndFeel() throws Exception
	{
		UIManager.setLookAndFeel(before);
	}

	static void waitFor(Window w) throws InterruptedException
	{
		for (int i = 0; i < 100 && !w.isShowing(); i++)
			Thread.sleep(50);
		assertTrue(w.isShowing());
	}

	static Window showing(String title) throws InterruptedException
	{
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && title.equals(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null))
					return w;
		throw new AssertionError("no window " + title);
	}

	static <T> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				if (find(k, type) != null)
					return find(k, type);
		return null;
	}

	static AbstractButton button(Component c, String text)
	{
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		if (c instanceof Container)
			for (Component k : ((Container) c).getComponents())
				if (button(k, text) != null)
					return button(k, text);
		return null;
	}

	@Test
	public void logoFrameShowsTheLogoThenTheContent() throws Exception
	{
		long start = System.currentTimeMillis();
		final LogoFrame[] f = new LogoFrame[1];
		SwingUtilities.invokeAndWait(() -> f[0] = new LogoFrame("Logo", "images/moogslogan_large.gif", new Rectangle(0, 0, 300, 200), 600));
		assertTrue(f[0].logopanel.isShowing());
		JLabel content = new JLabel("content");
		f[0].getContentPane().add(content);
		f[0].showUI();
		assertTrue(System.currentTimeMillis() - start >= 600);
		assertTrue(content.isShowing() && content.getWidth() > 0);
		assertFalse(f[0].logopanel.isShowing());
		f[0].dispose();
	}

	@Test
	public void fullFrameModesFallBackAndSwitch() throws Exception
	{
		Rectangle screen = new Rectangle(Toolkit.getDefaultToolkit().getScreenSize());
		final FullFrame[] f = new FullFrame[2];
		SwingUtilities.invokeAndWait(() -> {
			f[0] = new FullFrame();
			f[1] = new PlafFullFrame("Full", FullFrame.FULL);
		});
		assertSame(f[0], GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
		assertTrue(f[1].isShowing() && f[1].isUndecorated());
		assertEquals(screen, f[1].getBounds());
		SwingUtilities.invokeAndWait(() -> f[0].setMode(FullFrame.DECORATED));
		assertNull(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
		assertTrue(f[0].isShowing() && !f[0].isUndecorated() && f[0].isResizable());
		f[0].dispose();
		f[1].dispose();
	}

	static Properties saved = new Properties();

	/** One text field per page, kept in a Properties under the page's name; empty is invalid. */
	static class Page extends PropertiesPage
	{
		String key;
		JTextField field = new JTextField(10);

		Page(PageListener l, String key)
		{
			super(l);
			this.key = key;
			add(field);
		}

		void edit(String s)
		{
			field.setText(s);
			contentChanged(true);
		}

		public void save(Object o) { ((Properties) o).setProperty(key, field.getText()); }

		public void load(Object o) { field.setText(((Properties) o).getProperty(key)); }

		public boolean checkValid() { return field.getText().length() > 0; }
	}

	static class Panel extends PropertiesPanel
	{
		Panel() { super(SimpleDesktop.DEFLANG); }

		Component pages() { return buttonPanel; }

		protected void loadProperties() { currentProperties = saved.clone(); }

		public void saveProperties()
		{
			for (Object p : panels)
				((Page) p).save(currentProperties);
			saved = (Properties) currentProperties;
		}

		public Icon getSaveIcon() { return null; }

		public Icon getRevertIcon() { return null; }
	}

	@Test
	public void propertiesPanelAppliesOnlyValidPagesAndReverts() throws Exception
	{
		saved.setProperty("name", "desk");
		saved.setProperty("port", "80");
		final Panel panel = new Panel();
		final Page name = new Page(panel, "name"), port = new Page(panel, "port");
		JFrame f = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			panel.addPropertiesPage("Name", null, name);
			assertFalse(panel.pages().isVisible());
			panel.addPropertiesPage("Port", null, port);
			f.add(panel);
			f.pack();
			f.setVisible(true);
		});
		assertTrue(panel.pages().isShowing() && name.field.isShowing() && !port.field.isShowing());
		assertEquals("80", port.field.getText());
		AbstractButton apply = button(panel, "Apply"), revert = button(panel, "Revert"), portButton = button(panel.pages(), "Port");
		SwingUtilities.invokeAndWait(() -> {
			panel.mousePressed(new MouseEvent(portButton, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
			port.edit("");
			assertTrue(!apply.isEnabled() && revert.isEnabled() && panel.isRequiringSave());
			port.edit("8080");
			assertTrue(apply.isEnabled());
			apply.doClick();
			assertEquals("8080", saved.getProperty("port"));
			assertFalse(panel.isRequiringSave());
			name.edit("other");
			revert.doClick();
			assertEquals("desk", name.field.getText());
		});
		assertTrue(port.field.isShowing());
		f.dispose();
	}

	@Test
	public void components() throws Exception
	{
		// overlays: one per icon, an unknown code leaves the icon alone
		Icon add = OverlayImageLoader.loadWithOverlay("images/overlays/add_overlay.png", OverlayImageLoader.OVERLAY_ERROR);
		assertTrue(add instanceof ImageLoader.OverlayedIcon);
		assertSame(add, OverlayImageLoader.applyOverlay(add, 99));
		try
		{
			OverlayImageLoader.applyOverlay(add, OverlayImageLoader.OVERLAY_ADD);
			fail();
		}
		catch (RuntimeException e)
		{
		}
		// the image sits in the middle of the panel
		CenteredImagePanel centred = new CenteredImagePanel(new ImageIcon(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB)));
		centred.setSize(200, 100);
		centred.doLayout();
		assertEquals(new Rectangle(90, 45, 20, 10), centred.subpanel.getBounds());
		// number fields clamp to their range and fall back to the last valid text
		JNumberField n = new JNumberField(5, JNumberField.INTEGER);
		n.setMaximum(100);
		n.setAndCheckText("250");
		assertEquals("100", n.getText());
		n.setAndCheckText("12x");
		assertEquals("100", n.getText());
		JNumberField d = new JNumberField("3.14159", JNumberField.DOUBLE);
		assertEquals("3.1416", d.getText());
		d.setAndCheckText("2.5d");
		assertEquals("3.1416", d.getText());
		// tray: an icon where the desktop has a tray, else the code's own refusal
		try
		{
			TrayNotifier tray = new TrayNotifier(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB));
			assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
			tray.displayInfo("Tray", "shown");
			tray.removeTrayIcon();
		}
		catch (TrayNotifier.TrayIconNotSupportedException e)
		{
			assertFalse(SystemTray.isSupported());
			assertNull(TrayNotifier.getTrayIconSize());
		}
	}

	/** Adds each character to the field, then releases its key. */
	static void type(JNumberField f, String s)
	{
		for (char c : s.toCharArray())
		{
			f.setText(f.getText() + c);
			KeyEvent e = new KeyEvent(f, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_UNDEFINED, c);
			for (KeyListener l : f.getKeyListeners())
				l.keyReleased(e);
		}
	}

	@Test
	public void numberFieldTakesANegativeNumberTypedMinusFirst()
	{
		for (int type : new int[] {JNumberField.INTEGER, JNumberField.LONG, JNumberField.DOUBLE})
		{
			JNumberField f = new JNumberField("7", type);
			f.setText("");
			type(f, "-12");
			assertEquals("-12", f.getText());
			f.setText("");
			type(f, "-");
			for (FocusListener l : f.getFocusListeners())
				l.focusLost(new FocusEvent(f, FocusEvent.FOCUS_LOST));
			assertEquals("-12", f.getText());
		}
	}

	@Test
	public void numberFieldRoundsWithAPointWhateverTheLocale()
	{
		Locale before = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			assertEquals("3.1416", new JNumberField("3.14159", JNumberField.DOUBLE).getText());
		}
		finally
		{
			Locale.setDefault(before);
		}
	}

	@Test
	public void suffixFilterShowsFoldersAndTheFilesWithItsSuffixes()
	{
		SuffixFileFilter f = new SuffixFileFilter("Text", new String[] {".txt"});
		assertTrue(f.accept(new File("notes.txt")));
		assertFalse(f.accept(new File("notes.png")));
		assertTrue(f.accept(new File(System.getProperty("java.io.tmpdir"))));
	}

	@Test
	public void checkTreeClickOnTheBoxTogglesTheSubtree() throws Exception
	{
		IconCheckNode root = new IconCheckNode("all"), a = new IconCheckNode("a"), b = new IconCheckNode("b");
		root.add(a);
		a.add(b);
		JTree tree = new JTree(new DefaultTreeModel(root));
		tree.setShowsRootHandles(false);
		CheckNodeSelectionListener l = new CheckNodeSelectionListener(tree);
		JFrame f = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			f.add(tree);
			f.setSize(200, 200);
			f.setVisible(true);
			Rectangle row = tree.getRowBounds(1);
			int indent = UIManager.getInt("Tree.leftChildIndent") + UIManager.getInt("Tree.rightChildIndent");
			l.mouseReleased(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, indent + 12, row.y + 2, 1, false));
			assertFalse(a.isSelected());
			l.mouseReleased(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, indent + 5, row.y + 2, 1, false));
		});
		assertTrue(a.isSelected() && b.isSelected() && !root.isSelected());
		f.dispose();
	}
}
