/*
 * Provides a Swing panel for editing a gateway service configuration: this computer's name, a
 * sorted list of server web addresses, an optional machine password and optional proxy settings.
 * It runs in one of two modes. In file mode it reads configFile at construction and offers Save,
 * Exit and a connection Test. In embedded mode a supplied config object fills the fields, and
 * Continue or Cancel report to a ServiceConfigureListener. createConfigFromSettings turns the
 * widgets into a config that save writes, load fills the widgets back, and the URLS vector feeds
 * the list through updateList. The static dirty flag gates the Save button and the save prompt on
 * exit, and main launches the panel standalone.
 */
package com.syrorio.sgateway;

import com.syrorio.ClientManagement;
import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.util.GbPanel;
import com.syrorio.shelp.util.GlassTranslationDialog;
import com.syrorio.shelp.util.JFixedWidthPasswordField;
import com.syrorio.shelp.util.JFixedWidthTextField;
import com.syrorio.shelp.util.RelativeFont;
import com.syrorio.shelp.util.SimpleHelpLiquidLnfFrame;
import com.syrorio.shelp.util.SwingUtil;
import com.syrorio.utils.FixedToolbar;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.NativeLibraryLoader;
import com.syrorio.utils.NativeScreenUtil;
import com.syrorio.utils.NativeUtils;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.os.OSXAdapter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

@SuppressWarnings("all") public class SimpleGatewayServiceConfigure extends JPanel implements ActionListener {

	/**
	 * Backing store for the server addresses, holding Strings. updateList sorts it in place and
	 * then copies it into the JList model, so a selected list index is also a valid index here;
	 * the Remove and Test actions rely on this.
	 */
	Vector URLS = new Vector();
	/**
	 * Read by load() and written by save(); the shown flows touch it only in file mode, where a
	 * config object was not passed in.
	 */
	File configFile;

	JPanel namep;
	JTextField name;
	
	GbPanel urlp;
	JList urls;
	
	JButton add, del;
	JButton save;
	JButton done;
	JButton cancel;
	JButton test;
	JButton quit;
	
	JTabbedPane extra;
	
	GbPanel mpassp;
	JCheckBox usempass;
	JLabel mpasslFirst;
	JLabel mpasslSecond;
	JPasswordField mpassFirst;
	JPasswordField mpassSecond;
	
	GbPanel pp;
	JCheckBox proxy;
	JLabel hostl;
	JTextField host;
	JLabel portl;
	JTextField port;
	JCheckBox login;
	JLabel userl;
	JTextField user;
	JLabel passl;
	JTextField pass;
	JPanel main;
	
	JPanel buttonsPanel;
	
	ServiceConfigureListener listener;
	
	/**
	 * Set when a config object is supplied. The panel then shows Continue/Cancel instead of
	 * Save/Exit, leaves out the Test button and fills its fields from that object instead of
	 * reading configFile.
	 */
	boolean noFileAccess = false;
	
	/**
	 * Static so the static ExitListener can read it when the window is closing; save() clears it
	 * only after a successful write.
	 */
	static boolean dirty = false;
	/**
	 * Records the flag and derives Save's state from it. When a machine password is required, both
	 * password fields must match exactly, or Save stays disabled even with unsaved edits. For
	 * example, "abc" and "abd" keep Save off, while "abc" twice with _dirty true turns it on.
	 */
	private void setDirty(boolean _dirty) {
		dirty = _dirty;
		if (usempass.isSelected()) {
			if (Arrays.equals(mpassFirst.getPassword(), mpassSecond.getPassword())) {
				save.setEnabled(_dirty);
			} else {
				save.setEnabled(false);
			}
		} else {
			save.setEnabled(_dirty);
		}
	}
	
	/**
	 * Shared by the password and proxy text fields. Acting on key release, after the field's text
	 * has changed, means each keystroke marks the panel dirty and re-runs the password match
	 * check, so Save lights up once the confirmation matches.
	 */
	KeyListener dirtyListener = new KeyListener() {
		public void keyPressed(KeyEvent e) {}
		public void keyReleased(KeyEvent e) { setDirty(true); }
		public void keyTyped(KeyEvent e) {}
	};
	
	/**
	 * Embedded mode: the caller supplies the config and learns the outcome through listener.done()
	 * or listener.cancelled(); configFile is set to the current directory.
	 */
	public SimpleGatewayServiceConfigure(SimpleGatewayConfig config, ServiceConfigureListener listener) {
		this(new File("."), config, listener);
	}
	
	/**
	 * File mode with no listener, so the Continue/Cancel buttons that would call it are never
	 * built.
	 */
	public SimpleGatewayServiceConfigure(File configFile) {
		this(configFile, null, null);
	}
	
	/**
	 * Widgets are all created before load runs, because load writes into them. setDirty(false)
	 * follows the load, so filling the fields does not count as an edit. Action listeners are
	 * attached last, once every referenced field exists.
	 */
	public SimpleGatewayServiceConfigure(File configFile, SimpleGatewayConfig config, ServiceConfigureListener listener) {
		this.configFile = configFile;
		this.listener = listener;
		
		if (config != null) {
			noFileAccess = true;
		}
		
		buttonsPanel = new JPanel();
		main = new JPanel();
		setLayout(new BorderLayout());
		add(main, BorderLayout.CENTER);
		add(buttonsPanel, BorderLayout.SOUTH);
		main.setLayout(new BorderLayout());
		buttonsPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		
		JPanel servers = new JPanel();
		servers.setLayout(new BorderLayout());
		
		namep = new JPanel();
		namep.setLayout(new GridLayout(1,1));
		namep.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), SimpleDesktop.DEFLANG.getString("THIS_COMPUTERS_NAME")));
		name = new JFixedWidthTextField("My Computer");
		RelativeFont.setRelativeFontSize(name, 1, true);
		
		// An empty name disables Save and Continue. Otherwise Save is enabled, and Continue also
		// needs at least one server in the list. setDirty runs last, so its password check settles
		// Save's final state.
		name.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {}
			public void keyReleased(KeyEvent e) { 
				if (name.getText().length() == 0) {
					save.setEnabled(false);
					done.setEnabled(false);
				} else {
					save.setEnabled(true);
					if (urls.getModel().getSize() == 0) {
						done.setEnabled(false);
					} else {
						done.setEnabled(true);
					}
				}
				setDirty(true);
			}
			public void keyTyped(KeyEvent e) {}
		});
		namep.add(name);
		
		servers.add(BorderLayout.NORTH, namep);
				
		urlp = new GbPanel(new Insets(3,3,3,3));
		urlp.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED), SimpleDesktop.DEFLANG.getString("SIMPLEGATEWAY_SERVERS")));
		urls = new JList();
		// getSelectedIndex returns -1 when no row is selected, so Test and Remove are usable only
		// while a server is selected.
		urls.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@SuppressWarnings("unused")
			public void valueChanged(ListSelectionEvent e) {
				if (urls.getSelectedIndex() != -1) {
					test.setEnabled(true);
					del.setEnabled(true);
				} else {
					test.setEnabled(false);
					del.setEnabled(false);
				}
			}
		});
		
		add = new JButton(SimpleDesktop.DEFLANG.getString("ADD"), ImageLoader.getImageIcon("images/16/general/plus.png"));
		del = new JButton(SimpleDesktop.DEFLANG.getString("REMOVE"), ImageLoader.getImageIcon("images/16/general/cross.png"));
		save = new JButton(SimpleDesktop.DEFLANG.getString("SAVE"), ImageLoader.getImageIcon("images/16/computer/disk.png"));
		test = new JButton(SimpleDesktop.DEFLANG.getString("TEST"), ImageLoader.getImageIcon("images/16/general/play.png"));
		done = new JButton(SimpleDesktop.DEFLANG.getString("CONTINUE"), ImageLoader.getImageIcon("images/16/general/play.png"));
		cancel = new JButton(SimpleDesktop.DEFLANG.getString("CANCEL"), ImageLoader.getImageIcon("images/16/general/cross.png"));
		quit = new JButton(SimpleDesktop.DEFLANG.getString("EXIT"), ImageLoader.getImageIcon("images/16/general/tick.png"));
		
		add.setHorizontalAlignment(SwingConstants.LEFT);
		del.setHorizontalAlignment(SwingConstants.LEFT);
		test.setHorizontalAlignment(SwingConstants.LEFT);
		
		// Vertical toolbar beside the server list; Test is appended to it only in file mode below.
		FixedToolbar urlToolbar = new FixedToolbar(SwingConstants.VERTICAL, false);
		urlToolbar.add(add);
		urlToolbar.add(new JToolBar.Separator(new Dimension(5,5)));
		urlToolbar.add(del);
		
		del.setEnabled(false);
		test.setEnabled(false);
		
		add.setHorizontalAlignment(SwingConstants.CENTER);
		del.setHorizontalAlignment(SwingConstants.CENTER);
		save.setHorizontalAlignment(SwingConstants.CENTER);
		done.setHorizontalAlignment(SwingConstants.CENTER);
		cancel.setHorizontalAlignment(SwingConstants.CENTER);
		test.setHorizontalAlignment(SwingConstants.CENTER);
		quit.setHorizontalAlignment(SwingConstants.CENTER);
		 
		urlp.add(new JScrollPane(urls), 0,0, 1,10, 1000,1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		urlp.add(urlToolbar, 1,0, 1,1, 10,10, GridBagConstraints.NORTH, GridBagConstraints.NONE);

		
		// Embedded mode button row: Continue hands control back through the listener instead of
		// saving to disk.
		if (noFileAccess) {
			FixedToolbar doneToolbar = new FixedToolbar(SwingConstants.HORIZONTAL, false);
			doneToolbar.add(done);
			doneToolbar.add(new JToolBar.Separator(new Dimension(20,20)));
			doneToolbar.add(cancel);
			buttonsPanel.add(doneToolbar);
		}
			
		// File mode button row, plus the Test button, which needs a selected server address to
		// probe.
		if (!noFileAccess) {
			FixedToolbar saveToolbar = new FixedToolbar(SwingConstants.HORIZONTAL, false);
			saveToolbar.add(save);
			saveToolbar.add(new JToolBar.Separator(new Dimension(20,20)));
			saveToolbar.add(quit);
			buttonsPanel.add(saveToolbar);
			urlToolbar.add(new JToolBar.Separator(new Dimension(20,20)));
			urlToolbar.add(test);
		}
		
		urlp.add(new JPanel(), 1,9, 1,1, 10,1000, GridBagConstraints.CENTER, GridBagConstraints.BOTH);
		
		servers.add(BorderLayout.CENTER, urlp);
		
		extra = new JTabbedPane();
		main.add(BorderLayout.CENTER, extra);
		
		extra.addTab(SimpleDesktop.DEFLANG.getString("PREFERENCES"), ImageLoader.getImageIcon("images/16/computer/screenweb.png"), servers);
		
		mpassp = new GbPanel(new Insets(3,3,3,3));
		usempass = new JCheckBox(SimpleDesktop.DEFLANG.getString("REQUIRE_MACHINE_PASSWORD"), false);
		mpasslFirst = new JLabel("   " + SimpleDesktop.DEFLANG.getString("PASSWORD"));
		mpasslSecond = new JLabel("   " + SimpleDesktop.DEFLANG.getString("CONFIRM_PASSWORD"));
		mpassFirst = new JFixedWidthPasswordField();
		mpassFirst.setBackground(Color.white);
		mpassSecond = new JFixedWidthPasswordField();
		mpassSecond.setBackground(Color.white);
		
		mpassFirst.addKeyListener(dirtyListener);
		mpassSecond.addKeyListener(dirtyListener);
				
		mpassp.add(usempass, 0,0, 2,1, 10,10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		mpassp.add(mpasslFirst, 0,1, 1,1, 10,10, GridBagConstraints.EAST, GridBagConstraints.NONE);
		mpassp.add(mpassFirst, 1,1, 1,1, 30,10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		mpassp.add(mpasslSecond, 0,2, 1,1, 10,10, GridBagConstraints.EAST, GridBagConstraints.NONE);
		mpassp.add(mpassSecond, 1,2, 1,1, 30,10, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		
		JPanel mpassTab = new JPanel();
		mpassTab.setLayout(new BorderLayout());
		mpassTab.add(BorderLayout.NORTH, mpassp);
		mpassTab.add(BorderLayout.CENTER, new JPanel());
			
		extra.addTab(SimpleDesktop.DEFLANG.getString("PASSWORD"), ImageLoader.getImageIcon("images/16/general/padlock.png"), mpassTab);
		
		pp = new GbPanel(new Insets(3,3,3,3));
		// When ticked, the host, port and login fields below become editable through
		// updateEnabled.
		proxy = new JCheckBox(SimpleDesktop.DEFLANG.getString("USE_HTTPS_IF_NECESSARY"), false);
		host = new JTextField("192.168.1.1");
		port = new JTextField("8080");
		login = new JCheckBox(SimpleDesktop.DEFLANG.getString("USE_PROXY_LOGIN_CREDS"), false);
		user = new JTextField("");
		pass = new JFixedWidthPasswordField();
		
		host.addKeyListener(dirtyListener);
		port.addKeyListener(dirtyListener);
		user.addKeyListener(dirtyListener);
		pass.addKeyListener(dirtyListener);
		
		hostl = new JLabel("   " + SimpleDesktop.DEFLANG.getString("PROXY") + " ");
		portl = new JLabel("   " + SimpleDesktop.DEFLANG.getString("PORT") + " ");
		userl = new JLabel("   " + SimpleDesktop.DEFLANG.getString("USERNAME") + " ");
		passl = new JLabel("   " + SimpleDesktop.DEFLANG.getString("PASSWORD") + " ");
		
		pp.add(proxy, 0,0, 4,1, 10,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		pp.add(hostl, 0,1, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(host, 1,1, 1,1, 30,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		pp.add(portl, 2,1, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(port, 3,1, 1,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		SwingUtil.setWidth(port, 70);

		pp.add(login, 0,3, 4,1, 0,0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		pp.add(userl, 0,4, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(user, 1,4, 1,1, 30,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
		pp.add(passl, 0,5, 1,1, 0,0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		pp.add(pass, 1,5, 1,1, 30,0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);

		JPanel proxyTab = new JPanel();
		proxyTab.setLayout(new BorderLayout());
		proxyTab.add(BorderLayout.NORTH, pp);
		proxyTab.add(BorderLayout.CENTER, new JPanel());
		
		extra.addTab(SimpleDesktop.DEFLANG.getString("PROXY"), ImageLoader.getImageIcon("images/16/general/internet.png"), proxyTab);
	        		
		// File mode reads configFile; embedded mode copies the given object straight into the
		// widgets.
		if (!noFileAccess) {
			load();
		} else {
			load(config);
		}
		
		// Clears the flag and disables Save after loading, then syncs field enablement with the
		// loaded checkbox states.
		setDirty(false);
		updateEnabled();
		
		usempass.addActionListener(this);
		proxy.addActionListener(this);
		login.addActionListener(this);
		save.addActionListener(this);
		done.addActionListener(this);
		cancel.addActionListener(this);
		add.addActionListener(this);
		del.addActionListener(this);
		test.addActionListener(this);
		quit.addActionListener(this);
		
		updateList();
	}
	
	/**
	 * Builds a new config from the widgets. Each group (name, servers, proxy, machine password) is
	 * set in its own try, so the first failure shows an error dialog for that group and returns
	 * null. Callers must check for null. save does; the Test action passes the result on as is.
	 */
	public SimpleGatewayConfig createConfigFromSettings() {
		SimpleGatewayConfig config = new SimpleGatewayConfig(); 
		try {
			config.setName(name.getText());
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_COMPUTER_NAME"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		try {
			ListModel model = urls.getModel();
			// This local array shadows the urls field. It is filled in model order, which
			// updateList has already sorted.
			String[] urls = new String[model.getSize()];
			for (int i=0; i<urls.length; i++) {
				urls[i] = (String)model.getElementAt(i);
			}
			config.setURLs(urls);
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_SG_SERVERS"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		try {
			// With the proxy off, the config stores an empty host, port 0 and empty credentials.
			// With the proxy on but login off, only the credentials are blanked.
			if (proxy.isSelected()) {
				config.setProxyHost(host.getText());
				// The port is trimmed before parsing, so " 8080 " gives 8080. Text such as "80a",
				// or a number beyond the int range, throws NumberFormatException and shows the
				// proxy port error instead of the general proxy error.
				config.setProxyPort(Integer.parseInt(port.getText().trim()));
				if (login.isSelected()) {
					config.setProxyUser(user.getText());
					config.setProxyPass(pass.getText());
				} else {
					config.setProxyUser("");
					config.setProxyPass("");
				}
			} else {
				config.setProxyHost("");
				config.setProxyPort(0);
				config.setProxyUser("");
				config.setProxyPass("");
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_PROXY_PORT"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_PROXY_CONFIG"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		try {
			// Only the first field is stored. Agreement with the confirmation field is enforced by
			// setDirty, which keeps Save disabled on a mismatch.
			if (usempass.isSelected()) { 
				config.setPassword(new String(mpassFirst.getPassword()));
			} else {
				config.setPassword("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_MACHINE_PASS"), SimpleDesktop.DEFLANG.getString("CONFIG_ERROR"), JOptionPane.ERROR_MESSAGE);
			return null;
		}
		
		return config;
	}
	
	/**
	 * Writes nothing if building the config failed, because that failure already showed its
	 * dialog. When a static MouseMover exists, the bytes from config.save(true) are written at
	 * offset 0 through it and the file is then closed. Otherwise the config writes the file
	 * itself. The dirty flag is cleared only on success, and ExitListener relies on this to keep
	 * the window open after a failed save.
	 */
	public void save() {
		SimpleGatewayConfig config = createConfigFromSettings();
		if (config != null) {
			try {
				if (MouseMover.getStaticMouseMover() != null) {
					MouseMover.getStaticMouseMover().writeFilePart(configFile.getCanonicalPath(), 0, config.save(true));
					MouseMover.getStaticMouseMover().closeFile(configFile.getCanonicalPath());
				} else {
					config.save(configFile,true);
				}
				setDirty(false);
			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_PERMISSIONS"), SimpleDesktop.DEFLANG.getString("CONFIG_SAVE_ERROR"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}
	
	/**
	 * Reads configFile either through the static MouseMover or directly. Any Throwable, such as a
	 * missing or unreadable file, shows the read error and then refreshes the list from the
	 * current URLS. At construction that vector is still empty, so the defaults remain.
	 */
	public void load() {
		SimpleGatewayConfig config;
		try {
			if (MouseMover.getStaticMouseMover() != null) {
				config = new SimpleGatewayConfig(MouseMover.getStaticMouseMover().readFile(configFile.getCanonicalPath()),true);
			} else {
				config = new SimpleGatewayConfig(configFile, true);
			}
			load(config);
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_READ_FILE"), SimpleDesktop.DEFLANG.getString("CONFIG_FILE_ERROR"), JOptionPane.ERROR_MESSAGE);
			updateList();
			return;
		}
	}
	
	/**
	 * Replaces URLS with the config's addresses and sets each widget. A null proxy host turns the
	 * proxy off and resets its fields. A null proxy user turns the login off. A null password
	 * unticks the password requirement and leaves the password fields as they were. Any Throwable,
	 * for example from a null address array, shows the read error, but updateList still runs
	 * afterwards.
	 */
	public void load(SimpleGatewayConfig config) {		
		try {
			URLS = new Vector();
			String[] configURLs = config.getURLs();
			for (int i=0; i < configURLs.length; ++i) {
				URLS.add(configURLs[i]);
			}
			name.setText(config.getName());
			if (config.getProxyHost() != null) {
				proxy.setSelected(true);
				try {
					host.setText(config.getProxyHost());
				} catch (Exception e) { }
				try {
					// The port is an int in the config, and it is turned into text by
					// concatenation; if reading it throws, the field falls back to 8080.
					port.setText(""+config.getProxyPort());
				} catch (Exception e) {
					port.setText("8080");
				}
				if (config.getProxyUser() != null) {
					login.setSelected(true);
					try {
						user.setText(config.getProxyUser());
					} catch (Exception e) { }
					try {
						pass.setText(config.getProxyPass());
					} catch (Exception e) { }
				} else {
					login.setSelected(false);
					user.setText("");
					pass.setText("");
				}
			} else {
				proxy.setSelected(false);
				host.setText("");
				port.setText("8080");
				login.setSelected(false);
				user.setText("");
				pass.setText("");
			}
			
			if (config.getPassword() != null) {
				usempass.setSelected(true);
				
				try {
					// Both fields receive the same text, so they match and setDirty will allow
					// Save.
					mpassFirst.setText(config.getPassword());
					mpassSecond.setText(config.getPassword());
				} catch (Exception e) {
					mpassFirst.setText("");
					mpassSecond.setText("");		
				}
			} else {
				usempass.setSelected(false);
			}
			
		} catch (Throwable t) {
			JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONFIG_ERROR_READ_FILE"), SimpleDesktop.DEFLANG.getString("CONFIG_FILE_ERROR"), JOptionPane.ERROR_MESSAGE);
		}
		
		updateList();
	}
	
	public void updateList() {
		DefaultListModel model = new DefaultListModel();
		Collections.sort(URLS);
		for (int i=0; i < URLS.size(); ++i) {
			model.addElement(URLS.get(i));
		}
		urls.setModel(model);
		
		if (urls.getModel().getSize() == 0) {
			done.setEnabled(false);
		} else {
			done.setEnabled(true);
		}
		
		urls.repaint();
	}
	
	/**
	 * Password fields follow the password checkbox. The proxy host, port and login checkbox follow
	 * the proxy checkbox. The credential fields need both proxy and login ticked, so with the
	 * proxy on and login off the host, port and login are enabled but the user and password are
	 * not.
	 */
	public void updateEnabled() {		
		if (usempass.isSelected()) {
			mpasslFirst.setEnabled(true);
			mpasslSecond.setEnabled(true);
			mpassFirst.setEnabled(true);
			mpassSecond.setEnabled(true);
		} else {
			mpasslFirst.setEnabled(false);
			mpasslSecond.setEnabled(false);
			mpassFirst.setEnabled(false);
			mpassSecond.setEnabled(false);
		}
		
		if (proxy.isSelected()) {
			host.setEnabled(true);
			hostl.setEnabled(true);
			port.setEnabled(true);
			portl.setEnabled(true);
			login.setEnabled(true);
			if (login.isSelected()) {
				user.setEnabled(true);
				userl.setEnabled(true);
				pass.setEnabled(true);
				passl.setEnabled(true);
			} else {
				user.setEnabled(false);
				pass.setEnabled(false);
				userl.setEnabled(false);
				passl.setEnabled(false);
			}
		} else {
			host.setEnabled(false);
			port.setEnabled(false);
			hostl.setEnabled(false);
			portl.setEnabled(false);
			login.setEnabled(false);
			user.setEnabled(false);
			pass.setEnabled(false);
			userl.setEnabled(false);
			passl.setEnabled(false);
		}
	}
	
	/**
	 * Set only by main and read by ExitListener and the Exit action, which both work on this
	 * standalone window.
	 */
	static SimpleHelpLiquidLnfFrame frame;
	static SimpleGatewayServiceConfigure configure;
	
	/**
	 * Standalone launcher. Optional steps (dock icon, native libraries, native helpers,
	 * MouseMover) each sit in their own try, so a failure there does not stop startup. The frame
	 * is shown first, and the panel is built only after the translation dialog's waitForCompletion
	 * returns, so its labels are read from DEFLANG after that dialog finishes.
	 */
	public static void main(String[] args) {
		try {
			ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Green_256x256.png");
			OSXAdapter.setDockIcon(image.getImage());
		} catch (Throwable t) { }
		
		// Java's http.agent property sets the User-Agent header on HttpURLConnection requests,
		// including those made by the Test action.
		System.setProperty("http.agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16");
		
		try {
			NativeLibraryLoader.loadFromFolder(new File("lib").getCanonicalPath());
		} catch (Throwable t) {}
		
		try {
			NativeUtils.getInstance();
		} catch (Throwable nt) {}
		
		try {
			NativeScreenUtil.getInstance();
		} catch (Throwable nt) {}
		
		ClientManagement.SIMPLEGATEWAY = true;
		ClientManagement.SIMPLEHELP = false;
		try {
			// The product flags are set first, and MouseMover is set up only when it reports
			// itself required. From then on, this class sends file reads and writes through
			// MouseMover.getStaticMouseMover() whenever that returns non-null.
			if (MouseMover.mouseMoverRequired()) {
				String[] jarPaths = new String[] {
						new File("lib/shelpapplet.jar").getCanonicalPath(),
						new File("lib/liquidlnf.jar").getCanonicalPath()
				};
				MouseMover.getInstance(new File("lib").getCanonicalPath(), jarPaths, true);
			}
		} catch (Throwable th) {
			th.printStackTrace();
		}
		
		frame = new SimpleHelpLiquidLnfFrame("SimpleGateway Service v3.8");
		// Closing the window does nothing by default, so that ExitListener alone decides whether
		// to prompt, save or exit.
		frame.setDefaultCloseOperation(SimpleHelpLiquidLnfFrame.DO_NOTHING_ON_CLOSE);
		frame.setIconImage(ImageLoader.getImage("images/logos/logo/SH_Blue_32x32.png"));
		frame.setBounds(10, 10, 700, 640);
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		
		GlassTranslationDialog gtd = new GlassTranslationDialog(frame, 400, 240);
		gtd.waitForCompletion(); 

		try
		{
			// Writes the DEFLANG_SRC bytes to default_translation.txt in the working directory,
			// either with a plain stream or through MouseMover. Failures are only printed, and
			// startup carries on.
			byte[] translation = SimpleDesktop.DEFLANG_SRC;
			String dest = new File("default_translation.txt").getCanonicalPath();
			
			if (MouseMover.getStaticMouseMover() == null)
			{
				FileOutputStream fout = null;
				try {
					fout = new FileOutputStream(dest);
					fout.write(translation,0,translation.length);
					fout.close();
				} catch (Exception e) {
					try {
						fout.close();
					} catch (Exception e2) {}
					
					e.printStackTrace();
					throw new Exception("Failed to store default_translation.txt to " + dest);
				}
			} else
			{
				try {
					MouseMover.getStaticMouseMover().writeFilePart(dest, 0, translation);
					MouseMover.getStaticMouseMover().closeFile(dest);
				} catch (Exception e) {
					try {
						MouseMover.getStaticMouseMover().closeFile(dest);
					} catch (Exception e2) {}
				}
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		frame.addWindowListener(new ExitListener());
		// The configuration is kept in serviceconfig.xml under the working directory, resolved to
		// an absolute path.
		configure = new SimpleGatewayServiceConfigure(new File("serviceconfig.xml").getAbsoluteFile());
		frame.getContentPane().add(configure);
		// The panel is added after the frame is already visible, so the layout has to be redone;
		// invalidate is the fallback if the content pane is not a JComponent.
		try {
			((JComponent)frame.getContentPane()).revalidate();
		} catch (Exception x) {
			((JComponent)frame.getContentPane()).invalidate();
		}
		frame.getContentPane().repaint();
	}

	/**
	 * Only windowClosing acts. With no unsaved changes the process exits at once. Otherwise the
	 * user gets Yes/No/Cancel: Yes saves first, and No exits and discards the edits.
	 */
	static class ExitListener implements WindowListener { 
		public void windowActivated(WindowEvent e) {  }
		public void windowClosed(WindowEvent e) {  }
		public void windowClosing(WindowEvent e) {
			if (dirty) {
				int option = JOptionPane.showConfirmDialog(frame, SimpleDesktop.DEFLANG.getString("SAVE_ANY_CHANGES"), SimpleDesktop.DEFLANG.getString("SAVE_CHANGES"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE, ImageLoader.getImageIcon("images/48/general/warning.png"));
				
				if (option == JOptionPane.YES_OPTION) {
					configure.save();
				}
				
				// Cancel, closing the prompt (CLOSED_OPTION), or a save that failed keeps the
				// window open with the changes.
				if (option != JOptionPane.CANCEL_OPTION && option != JOptionPane.CLOSED_OPTION && !(option == JOptionPane.YES_OPTION && dirty)) {
					System.exit(0);
				}
			} else {
				System.exit(0);
			}
		}
		public void windowDeactivated(WindowEvent arg0) {  }
		public void windowDeiconified(WindowEvent arg0) {  }
		public void windowIconified(WindowEvent arg0) {  }
		public void windowOpened(WindowEvent arg0) {  }
	}
	
	private String sanitise(String url) {
		char[] cs = url.toCharArray();
		for (int i=0; i<cs.length; i++) {
			if (!Character.isLetterOrDigit(cs[i])) {
				if (cs[i] != '-') {
					cs[i] = '_';
				}
			}
		}
		return new String(cs);
	}
	
	/**
	 * Writes the diagnostic text to TEST_ERROR_INFO_<address>.txt and the server's page to
	 * TEST_ERROR_PAGE_<address>.html in the working directory, as UTF-8, through MouseMover or a
	 * stream. Each file has its own try, so one failed write does not block the other. It returns
	 * the info file's path for the error dialog, or "(no further information)" when error_info is
	 * null. The path is set before the write, so it is returned even if the write fails.
	 */
	private String dumpError(String urlstr, String error_info, String error_content) {
		String info = "(no further information)";
		try {
			if (error_info != null) {
				String path = new File("TEST_ERROR_INFO_"+sanitise(urlstr)+".txt").getCanonicalPath();
				info = path;
				if (MouseMover.getStaticMouseMover() != null) {
					MouseMover.getStaticMouseMover().writeFilePart(path, 0, error_info.getBytes("UTF8"));
					MouseMover.getStaticMouseMover().closeFile(path);
				} else {
					FileOutputStream fout = new FileOutputStream(path);
					fout.write(error_info.getBytes("UTF8"));
					fout.close();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		try {
			if (error_content != null) {
				String path = new File("TEST_ERROR_PAGE_"+sanitise(urlstr)+".html").getCanonicalPath();
				if (MouseMover.getStaticMouseMover() != null) {
					MouseMover.getStaticMouseMover().writeFilePart(path, 0, error_content.getBytes("UTF8"));
					MouseMover.getStaticMouseMover().closeFile(path);
				} else {
					FileOutputStream fout = new FileOutputStream(path);
					fout.write(error_content.getBytes("UTF8"));
					fout.close();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		return info;
	}

	/**
	 * Every button and checkbox registers this panel, and the event source is passed to action(),
	 * which can also be called directly.
	 */
	public void actionPerformed(ActionEvent e) {
		action(e.getSource());
	}

	/**
	 * Chooses the behaviour by comparing the source against each field by identity; an unknown
	 * source does nothing.
	 */
	public void action(Object o) {
		if (o == proxy) {
			setDirty(true);
			updateEnabled();
		} else if (o == login) {
			setDirty(true);
			updateEnabled();
		} else if (o == usempass) {
			setDirty(true);
			updateEnabled();
		} else if (o == add) {
			// A cancelled or blank entry adds nothing, yet the panel is still marked dirty.
			// Duplicates are accepted as entered.
			String output = JOptionPane.showInputDialog(this, SimpleDesktop.DEFLANG.getString("PLEASE_ENTER_SG_WEB_ADDRESS") + "\ne.g. \"http://www.myserver.com:443\"", SimpleDesktop.DEFLANG.getString("SIMPLEGATEWAY_SERVER"), JOptionPane.PLAIN_MESSAGE);
			if (output != null) {
				output = output.trim();
				if (output.length() > 0) {
					if (!output.startsWith("http://") && !output.startsWith("https://")) {
						output = "http://" + output;
					}
					URLS.add(output);
					updateList();
				}
			}
			setDirty(true);
		} else if (o == del) {
			// The selected row indexes URLS directly, because updateList keeps both in the same
			// sorted order. The refresh that follows clears the selection.
			int index = urls.getSelectedIndex();
			if (index != -1) {
				URLS.remove(index);
			}
			updateList();
			setDirty(true);
		} else if (o == save) {
			save();
		} else if (o == done) {
			listener.done();
		} else if (o == cancel) {
			listener.cancelled();
		} else if (o == quit) {
			 // Delivers a synthetic closing event to every window listener, so Exit goes through
			 // the same save prompt as closing the window.
			 WindowListener[] listeners = frame.getWindowListeners();
			 WindowEvent e2 = new WindowEvent(frame, WindowEvent.WINDOW_CLOSING);
			 for (int i=0; i<listeners.length; i++) {
				 listeners[i].windowClosing(e2);
			 }
		} else if (o == test) {
			// Pushes the current proxy fields into Java's URL proxy settings, whose http.proxy*
			// properties are echoed in the error reports below. Test is disabled and a wait cursor
			// is shown while the request blocks the event thread.
			SimpleGatewayConfig.setJavaUrlProxyFromConfig(createConfigFromSettings());
			
			test.setEnabled(false);
			urls.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String urlstr = "(error)";
			URLConnection conn = null;
			try {
				int index = urls.getSelectedIndex();
				if (index != -1) {
				 	urlstr = (String)URLS.get(index);
				 	if (!urlstr.endsWith("/")) {
				 		urlstr = urlstr + "/";
				 	}
				 	urlstr = urlstr + "version";
				 	URL url = new URL(urlstr);
				 	conn = url.openConnection();
				 	conn.setUseCaches(false);
				 	InputStream in = conn.getInputStream();
				 	String version = StreamUtils.readAllAsStringUTF8(in);
				 	version = version.trim();
				 	// The trimmed body must pass VersionUtil. Any other body is treated as an
				 	// unknown response, and it is saved along with the status line.
				 	if (VersionUtil.isVersionValid(version)) {
				 		JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("CONNECTED_OK_TO") + " " + urlstr, SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_SUCCEEDED"), JOptionPane.INFORMATION_MESSAGE);
				 	} else {
				 		System.out.println(version);
				 		String errorpage = version;
				 		StringBuffer info = new StringBuffer();
				 		info.append("URL: " + urlstr + "\n");
				 		info.append("Proxy Host: " + System.getProperty("http.proxyHost") + "\n");
				 		info.append("Proxy Port: " + System.getProperty("http.proxyPort") + "\n");
				 		info.append("Non Proxy Hosts: " + System.getProperty("http.nonProxyHosts") + "\n");
				 		try {
				 			// The cast fails for a non-HTTP connection; the status lines are then
				 			// skipped and the body already read is kept as the error page.
				 			HttpURLConnection hc = (HttpURLConnection)conn;
				 			info.append("Response Code: " + hc.getResponseCode() + "\n");
				 			info.append("Response Message: " + hc.getResponseMessage() + "\n");
				 			try {
				 				errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
				 			} catch (Exception x) { }
				 		} catch (Exception e2) { }
				 		info.append("Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
				 		String extra = dumpError(urlstr, info.toString(), errorpage);
				 		JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("UNKNOWN_RESPONSE_FROM") + " " + urlstr + ", " + SimpleDesktop.DEFLANG.getString("PLEASE_CHECK_THE_ADDRESS") + "\n\n" + SimpleDesktop.DEFLANG.getString("FURTHER_INFO") + ": " + extra, SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE);
				 	}
				}
			} catch (FileNotFoundException t) {
				// HttpURLConnection raises FileNotFoundException when the server answers with a
				// not-found status. The server's error body, if any, replaces the placeholder page
				// text.
				StringBuffer info = new StringBuffer();
				info.append("URL: " + urlstr + "\n");
		 		info.append("Proxy Host: " + System.getProperty("http.proxyHost") + "\n");
		 		info.append("Proxy Port: " + System.getProperty("http.proxyPort") + "\n");
		 		info.append("Non Proxy Hosts: " + System.getProperty("http.nonProxyHosts") + "\n");
				info.append("Error Message: " + t.getMessage() + "\n");
				String errorpage = "(the requested page was not found)";
				try {
					HttpURLConnection hc = (HttpURLConnection)conn;
			 		info.append("Response Code: " + hc.getResponseCode() + "\n");
			 		info.append("Response Message: " + hc.getResponseMessage() + "\n");
			 		try {
			 			errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
			 			info.append("Error Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
			 		} catch (Exception x) { }
				} catch (Exception e2) { }
				info.append("Full Error: " + getStackTrace(t) + "\n\n");
		 		String extra = dumpError(urlstr, info.toString(), errorpage);
				JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("PAGE_NOT_FOUND") + " " + urlstr + ", " + SimpleDesktop.DEFLANG.getString("PLEASE_CHECK_THE_ADDRESS") + "\n\n" + t.getMessage() + "\n\n" + SimpleDesktop.DEFLANG.getString("FURTHER_INFO") + ": " + extra, SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE);
			} catch (MalformedURLException t) {
				// Thrown by new URL before any connection exists, so conn is still null. The
				// response lookups then fail inside their own try and are left out of the report.
				StringBuffer info = new StringBuffer();
				info.append("URL: " + urlstr + "\n");
		 		info.append("Proxy Host: " + System.getProperty("http.proxyHost") + "\n");
		 		info.append("Proxy Port: " + System.getProperty("http.proxyPort") + "\n");
		 		info.append("Non Proxy Hosts: " + System.getProperty("http.nonProxyHosts") + "\n");
				info.append("Error Message: " + t.getMessage() + "\n");
				String errorpage = "(the web address was not valid)";
				try {
					HttpURLConnection hc = (HttpURLConnection)conn;
			 		info.append("Response Code: " + hc.getResponseCode() + "\n");
			 		info.append("Response Message: " + hc.getResponseMessage() + "\n");
			 		try {
			 			errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
			 			info.append("Error Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
			 		} catch (Exception x) { }
				} catch (Exception e2) { }
				info.append("Full Error: " + getStackTrace(t) + "\n\n");
		 		String extra = dumpError(urlstr, info.toString(), errorpage);
				JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("THE_WEB_ADDRESS") + " " + urlstr + " " + SimpleDesktop.DEFLANG.getString("IS_NOT_VALID_PLEASE_CHECK_ADDRESS") + "\n\n" + t.getMessage() + "\n\n" + SimpleDesktop.DEFLANG.getString("FURTHER_INFO") + ": " + extra, SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE);
			} catch (Throwable t) {
				// The catch-all for other failures, such as an unknown host or a refused
				// connection. This branch appends the message after the response details.
				StringBuffer info = new StringBuffer();
				info.append("URL: " + urlstr + "\n");
		 		info.append("Proxy Host: " + System.getProperty("http.proxyHost") + "\n");
		 		info.append("Proxy Port: " + System.getProperty("http.proxyPort") + "\n");
		 		info.append("Non Proxy Hosts: " + System.getProperty("http.nonProxyHosts") + "\n");
				String errorpage = "(connection failed and no page was available)";
				try {
					HttpURLConnection hc = (HttpURLConnection)conn;
			 		info.append("Response Code: " + hc.getResponseCode() + "\n");
			 		info.append("Response Message: " + hc.getResponseMessage() + "\n");
			 		try {
			 			errorpage = StreamUtils.readAllAsStringUTF8(hc.getErrorStream());
			 			info.append("Error Content Returned: (see TEST_ERROR_PAGE_"+sanitise(urlstr)+".html)\n");
			 		} catch (Exception x) { }
				} catch (Exception e2) { }
				info.append("Error Message: " + t.getMessage() + "\n");
				info.append("Full Error: " + getStackTrace(t) + "\n\n");
				String extra = dumpError(urlstr, info.toString(), errorpage);
				JOptionPane.showMessageDialog(this, SimpleDesktop.DEFLANG.getString("FAILED_TO_CONNECT_TO") + " " + urlstr + ", " + SimpleDesktop.DEFLANG.getString("PLEASE_CHECK_THE_ADDRESS") + "\n\n" + t.getMessage() + "\n\n" + SimpleDesktop.DEFLANG.getString("FURTHER_INFO") + ": " + extra, SimpleDesktop.DEFLANG.getString("CONNECTION_TEST_FAILED"), JOptionPane.ERROR_MESSAGE);
			}
			// Every branch above catches its own failures, so the cursor and the Test button are
			// always restored.
			urls.setCursor(Cursor.getDefaultCursor());
			
			test.setEnabled(true);
		}
	}
	
	/**
	 * Prints the trace into an in-memory buffer and decodes it with the platform default charset,
	 * so it can be embedded in the info file.
	 */
	private String getStackTrace(Throwable t) {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}
}
