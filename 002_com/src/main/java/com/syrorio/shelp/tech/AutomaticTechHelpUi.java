/*
 * Launches the tech support UI at whatever version the server requires. It decodes the launch
 * arguments, loads a translation bundle, strips the bundle path and the machine flag, and applies
 * the host, credential and proxy settings. It then opens a small window, asks AutoUpdater for the
 * required version and runs TechHelpUi of that version in a forked VM with the untouched original
 * arguments. It relays the child's output and exits once the child ends. A delayed thread shows
 * the window, and the shared LOCK and setVisible flag keep that window from appearing once the
 * fork is about to start.
 */
package com.syrorio.shelp.tech;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.Branding;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.util.EncodedArgs;
import com.syrorio.shelp.util.EncryptedArgs;
import com.syrorio.shelp.util.ProxyOverride;
import com.syrorio.shelp.util.UIUtils;
import com.syrorio.shelp.util.autoupdate.AutoUpdater;
import com.syrorio.utils.ProcessPrinter;
import com.syrorio.utils.VMFork;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class AutomaticTechHelpUi {
	/**
	Checks the server for the required version, then launches
	com.syrorio.shelp.tech.TechHelpUi of that version in a forked VM with the original arguments.
	A single argument is treated as an encrypted or encoded argument list.
		@param args
			args[0] = resource bundle config file.
			args[1] = is machine ("true" for SimpleGateway).
			args[2] = host.
			args[3] = port.
			args[4] = username.
			args[5] = password.
			args[6] = session id.
			args[7] = supporter name.
	        args[8] - HTTP proxy host (optional).
	        args[9] - HTTP proxy port (optional).
	*/
	public static void main(String[] args) {
		try {
			try { CentralDebugging.loadDebugSettings("SimpleGatewayShortcut"); } catch (Throwable ttt) {}
			// Cloned before decoding so the child VM gets the same single encrypted or encoded
			// argument and can decode it itself.
			String[] origArgs = args.clone();
			// Only a one-element array is decoded; two or more arguments are used as they are.
			if ((args.length == 1) && (EncryptedArgs.isEncryptedArgs(args[0]))) args = EncryptedArgs.decryptArgs(args[0], false);
			else if (args.length == 1) args = EncodedArgs.unencodeArgs(args[0], true);
			SimpleDesktop.LAUNCH_ARGS = args;

			ResourceBundle lang = null;
			try {
				try {
					InputStream fin = new BufferedInputStream(new FileInputStream(args[0]));
					try {
						lang = new SafeResourceBundle(fin);
					} finally {
						fin.close();
					}
					SimpleDesktop.DEFLANG = lang;
				} catch (Throwable tt) {
					tt.printStackTrace();
				}
				// With an empty argument list the size here is -1, so the
				// NegativeArraySizeException reaches the outer catch and main returns after
				// printing it.
				String[] rest = new String[args.length-1];
				for(int i=0;i<rest.length;i++) rest[i] = args[i+1];
				// Drops the bundle path so the machine flag moves to index 0, also when loading
				// fails (the default translation then stays in use).
				args = rest;
	
				UIUtils.initJOptionPaneTranslations();

				// check for isMachine value:
				boolean isMachine = false;
				try {
					isMachine = args[0].equalsIgnoreCase("true");
					if (isMachine) {
						ClientManagement.SIMPLEGATEWAY = true;
						ClientManagement.SIMPLEHELP = false;
					}
					String[] tmp = new String[args.length-1];
					for(int i=0;i<tmp.length;i++) tmp[i] = args[i+1];
					args = tmp;
				} catch (Throwable eee) {
					eee.printStackTrace();
				}

				String host = args[0];
				int port = Integer.parseInt(args[1]);
				String username = args[2];
				// The literal "null", in any case, stands for an empty value; techname below
				// follows the same rule.
				if (username.equalsIgnoreCase("null")) username = "";
				String password = args[3];
				SimpleDesktop.TECHPASS = password;
				String id = args[4];
				String techname = args[5];
				if (techname.equalsIgnoreCase("null")) techname = "";

				// Eight remaining fields means ten original ones, because the bundle path and
				// machine flag are gone. Original args[8] and args[9] become the proxy host and
				// port, set both as standard JVM properties and on ProxyOverride.
				if (args.length >= 8) {
					// proxy gateway host mode:
					String proxyhost = args[6];
					String proxyport = args[7];
					System.out.println("Setting HTTP proxy host to "+proxyhost);
					System.out.println("Setting HTTP proxy port to "+proxyport);
					System.setProperty("http.proxySet", "true");
					System.setProperty("http.proxyHost", proxyhost);
					System.setProperty("http.proxyPort", proxyport);
					System.setProperty("http.nonProxyHosts", "");
					System.setProperty("proxySet", "true");
					System.setProperty("proxyHost", proxyhost);
					System.setProperty("proxyPort", proxyport);
					ProxyOverride.PROXY_HOST = proxyhost;
					ProxyOverride.PROXY_PORT = proxyport;
				}

				Branding branding = new Branding();
				branding.loadBrandingFromServer("http://"+host+":"+port+"/");

				try {
					JFrame frame = new JFrame();
					frame.setTitle(SimpleDesktop.DEFLANG.getString("TAPPLET_UPDATING"));
					frame.addWindowListener(new CloseListener());

					int W = 400;
					int H = 250;
					Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
					// Centers the 400x250 window: on a 1920x1080 screen x = 960-200 = 760 and y =
					// 540-125 = 415.
					frame.setBounds(
						((d.width/2)-(W/2)),
						((d.height/2)-(H/2)),
						W,H);

					JPanel main = new JPanel();
					main.setLayout(new GridLayout(1, 1));

					frame.getContentPane().add(main);

					// VisibleThread shows the frame only after 1.5 seconds and only if this flag
					// is still true, so a fast version check never flashes the window.
					setVisible = true;
					VisibleThread vt = new VisibleThread(frame);
					vt.start();

					Image splash = null;
					ImageIcon logo = null;

					try {
						// The full logo is used only when reading this field throws, not when it
						// is null.
						splash = branding.appletSplashLogo;
					} catch (Throwable tt) {
						tt.printStackTrace();
						try {
							splash = Branding.getFullLogo(true).getImage();
						} catch (Throwable ttt) {
							ttt.printStackTrace();
						}
					}

					try {
						logo = Branding.getLogo32(true);
					} catch (Throwable tt) {
						tt.printStackTrace();
					}

					String REQ_VERSION = AutoUpdater.checkForUpdateNow(host, port, true, main, splash);
					// A null version means the server could not be reached; the user is told, and
					// the VM exits without forking.
					if (REQ_VERSION == null) {
						JOptionPane.showMessageDialog(frame, SimpleDesktop.DEFLANG.getString("FAILED_TO_CONNECT_TO")+" http://"+host+":"+port+"/version", SimpleDesktop.DEFLANG.getString("CONNECTION_FAILED"), JOptionPane.ERROR_MESSAGE);
						System.exit(0);
					}

					// The class is looked up once and kept in techHelpClassCache; only its name is
					// passed to the fork.
					Class techHelpClass = techHelpClassCache;
					if (techHelpClass == null) {
						try {
							techHelpClass = Class.forName("com.syrorio.shelp.tech.TechHelpUi");
						} catch (ClassNotFoundException ex) {
							throw new NoClassDefFoundError(ex.getMessage());
						}
						techHelpClassCache = techHelpClass;
					}

					VMFork fork = AutoUpdater.getVMForkForVersion(REQ_VERSION, techHelpClass.getName());

					fork.setClassArgs(origArgs);
					// Clearing the flag under LOCK means VisibleThread cannot check it and then
					// show the frame after it has been hidden here.
					synchronized (LOCK) {
						setVisible = false;
						frame.setVisible(false);
					}
					System.out.println("Launching SG tech ui now.");

					System.out.println(fork);

					Process p = fork.fork();
					// The child's stdout and stderr are both copied to this VM's stdout. join
					// waits for the child, and this VM then exits with 0 whatever the child
					// returned.
					ProcessPrinter pp = new ProcessPrinter(p, System.out, System.out);
					pp.join();
					System.exit(0);
				} catch (Exception exx) {
					exx.printStackTrace();
				}
			} catch (Exception x) {
				x.printStackTrace();
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Closing the window ends the whole VM, including during the version check.
	 */
	static class CloseListener implements WindowListener {
		public void windowActivated(WindowEvent arg0) {}
		public void windowClosed(WindowEvent arg0) {}
		public void windowClosing(WindowEvent arg0) {
			System.exit(0);
		}
		public void windowDeactivated(WindowEvent arg0) {}
		public void windowDeiconified(WindowEvent arg0) {}
		public void windowIconified(WindowEvent arg0) {}
		public void windowOpened(WindowEvent arg0) {}
	}

	/**
	 * Guards setVisible between main and VisibleThread.
	 */
	static Object LOCK = new Object();
	static boolean setVisible = true;
	static class VisibleThread extends Thread {
		JFrame frame = null;
		public VisibleThread(JFrame frame) {
			this.frame = frame;
		}
		public void run() {
			// An interrupted sleep just shows the frame sooner.
			try { Thread.sleep(1500); } catch (Exception x) {}
			synchronized (LOCK) {
				if (setVisible) frame.setVisible(true);
			}
		}
	}

	static Class techHelpClassCache = null;
}
