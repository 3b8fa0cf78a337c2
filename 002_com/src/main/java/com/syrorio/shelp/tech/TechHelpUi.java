package com.syrorio.shelp.tech;

import com.syrorio.CentralDebugging;
import com.syrorio.ClientManagement;
import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.Branding;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.util.CustomerInfo;
import com.syrorio.shelp.util.DialogAuthenticator;
import com.syrorio.shelp.util.EncodedArgs;
import com.syrorio.shelp.util.EncryptedArgs;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.ProxyOverride;
import com.syrorio.shelp.util.SimpleHelpLiquidLnf;
import com.syrorio.shelp.util.UIUtils;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.os.OSXAdapter;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * Entry class started in the forked VM, receiving the same argument list as the launcher.
 */
public class TechHelpUi {

	static {
		try {
			// Runs when the class loads, before any Swing component is built, so every window gets
			// this look and feel.
			UIManager.setLookAndFeel(new SimpleHelpLiquidLnf());
		} catch (Throwable t) {
			t.printStackTrace();
			// something has already gone very wrong, but try to grab the system l&f
			// as default:
			try {
				String lfname = UIManager.getSystemLookAndFeelClassName();
				Class lfClass = ClassLoader.getSystemClassLoader().loadClass(lfname);
				UIManager.setLookAndFeel((LookAndFeel) lfClass.newInstance());
			} catch (Exception x) {
				// nothing we can do, keep whatever look and feel is set
			}
		}
	}

	/**
	Starts the tech desktop and connects to the proxy.
	A single argument is treated as an encrypted or encoded argument list.
	Arguments "SH_RETRY=..." and "GROUP=..." are taken out first, wherever they are.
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
	public static void main(String[] args) throws Exception {
		SimpleDesktop.ProxyConnectSettings settings = new SimpleDesktop.ProxyConnectSettings();

		try {
			ImageIcon image = ImageLoader.getImageIcon("images/logos/logo/SH_Blue_256x256.png");
			OSXAdapter.setDockIcon(image.getImage());
		} catch (Throwable t) {}

		// The array is decoded first because the SH_RETRY and GROUP scans need the plain argument
		// list.
		if ((args.length == 1) && (EncryptedArgs.isEncryptedArgs(args[0]))) args = EncryptedArgs.decryptArgs(args[0], false);
		else if (args.length == 1) args = EncodedArgs.unencodeArgs(args[0], true);
		FixedByteBuffer.injectIntoStdout();
		try { CentralDebugging.loadDebugSettings("TechSession"); } catch (Throwable ttt) {}
		SecurityUtil.getMyPublicKeySync();
		// Only the first SH_RETRY= argument is removed; any value other than "true"
		// (case-insensitive) sets retry to false.
		for(int i=0;i<args.length;i++) {
			if (args[i].startsWith("SH_RETRY=")) {
				String val = args[i].substring("SH_RETRY=".length());
				settings.retry = val.equalsIgnoreCase("true");
				String[] newArgs = new String[args.length-1];
				if (i > 0) System.arraycopy(args, 0, newArgs, 0, i);
				// Copies the tail one slot left over the removed entry; e.g. removing index 2 of 5
				// copies indices 3..4 into 2..3.
				if ((i+1) < args.length) System.arraycopy(args, i+1, newArgs, i, args.length-i-1);
				args = newArgs;
				break;
			}
		}
		// Runs after SH_RETRY is removed, so indices refer to the shortened array; only the first
		// GROUP= is taken.
		for(int i=0;i<args.length;i++) {
			if (args[i].startsWith("GROUP=")) {
				settings.group = args[i].substring("GROUP=".length());
				String[] newArgs = new String[args.length-1];
				if (i > 0) System.arraycopy(args, 0, newArgs, 0, i);
				if ((i+1) < args.length) System.arraycopy(args, i+1, newArgs, i, args.length-i-1);
				args = newArgs;
				break;
			}
		}
		SimpleDesktop.LAUNCH_ARGS = args;

		ResourceBundle lang = null;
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
		String[] rest = new String[args.length-1];
		for(int i=0;i<rest.length;i++) rest[i] = args[i+1];
		// The bundle path is dropped also when the file cannot be read, so every later field
		// keeps its place and the default translation stays in use.
		args = rest;

		UIUtils.initJOptionPaneTranslations();

		// check for isMachine value:
		try {
			// Any value but "true" means not a machine; the flag is still removed from the list.
			settings.isMachine = args[0].equalsIgnoreCase("true");
			if (settings.isMachine) {
				ClientManagement.SIMPLEGATEWAY = true;
				ClientManagement.SIMPLEHELP = false;
			}
			String[] tmp = new String[args.length-1];
			for(int i=0;i<tmp.length;i++) tmp[i] = args[i+1];
			args = tmp;
		} catch (Throwable eee) {
			eee.printStackTrace();
		}

		settings.host = args[0];
		settings.port = Integer.parseInt(args[1]);
		settings.username = args[2];
		if (settings.username.equalsIgnoreCase("null")) settings.username = "";
		settings.password = args[3];
		SimpleDesktop.TECHPASS = settings.password;
		settings.id = args[4];
		// pre-init the target from the session id:
		if (ClientManagement.isSimpleHelp()) {
			try {
				// use parseCustomerString so if we get any fields we actually have something to display:
				SimpleDesktop.TARGET = CustomerInfo.parseCustomerString(settings.id);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		// Set in both modes, even when parsing the target failed.
		SimpleDesktop.TARGET_ID = settings.id;
		settings.techname = args[5];
		if (settings.techname.equalsIgnoreCase("null")) settings.techname = "";

		// Same meaning as in the launcher: proxy host and port are the 7th and 8th remaining
		// arguments.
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
		// Uses the cached branding, not the server copy, since the launcher already fetched it.
		branding.loadFromCacheDir();

		SimpleDesktop sd = new SimpleDesktop(false, branding);
		// Uses the desktop frame as parent so proxy and HTTP auth prompts attach to the main
		// window.
		Authenticator.setDefault(new DialogAuthenticator(sd.getFrame()));

		System.out.println("SimpleDesktop started - connecting to proxy now...");

		sd.connectToProxy(settings);
	}
}
