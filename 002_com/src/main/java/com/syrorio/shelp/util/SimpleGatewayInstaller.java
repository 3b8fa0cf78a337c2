/*
 * Installs a gateway service into the directory returned by SimpleGateway.getInstallLocation(),
 * using settings carried in a Message built by getInstallMessage, and reports the outcome through
 * a ProcessOutputUtil log. startSGInstallation unpacks the message and swaps the shared
 * SimpleDesktop translations. It then shows a cancellable notice for up to seven seconds and,
 * unless the user cancels, calls installAndLaunchSimpleGateway. That method removes an old Windows
 * service, copies jars and native helpers, and writes config and launch scripts. It then either
 * installs a Windows service or, elsewhere, restarts the gateway and registers a reboot cron job,
 * probing for an X authority file through sudo on Linux.
 */
package com.syrorio.shelp.util;

import com.syrorio.RunCommandGetOutput;
import com.syrorio.SafeResourceBundle;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.shelp.util.service.SimpleServiceOutputParser;
import com.syrorio.utils.CronTabUtil;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.ProcessOutputUtil;
import com.syrorio.utils.ProcessPrinter;
import com.syrorio.utils.VMFork;
import com.syrorio.utils.message.Message;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import utils.string.CharStack;

public class SimpleGatewayInstaller {
	
	/**
	 * Shared between the dialog's event thread and the installing thread: a click marks the
	 * install as cancelled, hides the dialog and wakes the thread waiting on NOTIFY so it stops
	 * its timed wait early. vv must be assigned before the listener can fire.
	 */
	static class CancelListener implements ActionListener {
		/**
		 * Read by startSGInstallation once its wait ends; true means nothing is installed.
		 */
		boolean cancelled=false;
		VisibilityDialog vv;
		Object NOTIFY = new Object();
		
		public void actionPerformed(ActionEvent e) {
			cancelled = true;
			vv.setVisible(false);
			
			// notifyAll requires holding NOTIFY's monitor. If the click comes before the installer
			// starts waiting, the wake-up is lost and the wait runs to its timeout, but cancelled
			// is still honoured afterwards.
			synchronized(NOTIFY) {
				NOTIFY.notifyAll();
			}
		}
		
		
	}
	
	/**
	 * Renders printStackTrace output, which includes the cause chain, into a string so the caller
	 * can search it for an error code.
	 */
	private static String getStacktrace(Throwable t) {
		ByteArrayOutputStream os =  new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(os);
		t.printStackTrace(ps);
		return os.toString();
	}

	
	/**
	 * cacheLocation and nativeUtilsLocation are source folders, dir is the install root and
	 * dir/lib receives jars and native helpers. Steps run in order: remove the old service, copy
	 * files, write config and scripts, then install or launch. Any exception escapes to
	 * startSGInstallation, which records failure.
	 */
	private static void installAndLaunchSimpleGateway(String cacheLocation, String nativeUtilsLocation, String dir, byte[] config, ProcessOutputUtil outputUtil) throws Exception {
		//uninstall existing service
		String dirlib = dir+File.separator+"lib";
		// Removal is attempted only when dir already exists and the OS name contains "windows". A
		// failure is tolerated only when its cause's trace contains "1060:"; anything else aborts
		// with a translated IOException.
		try {
			//kill existing service
			File targetDir = new File(dir);
			if (targetDir.exists()) {
				String systemType = System.getProperty("os.name");
				if (systemType.toLowerCase().indexOf("windows") != -1) {
					outputUtil.logMessage("Removing existing Windows service");
					// Runs with dir as the working directory, so the relative SimpleService.exe
					// and sgateway.service resolve to the previously installed copies.
					Process process = Runtime.getRuntime().exec("cmd.exe /c SimpleService.exe -uninstall sgateway.service", null, new File(dir));
					SimpleServiceOutputParser parser = new SimpleServiceOutputParser(process);
					int result = process.waitFor();
					parser.parse();
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			// Only the cause's trace is searched. For example, a cause whose trace contains
			// "1060:" logs "No service to remove" and the install continues.
			Throwable tt = t.getCause();
			if (tt != null) {
				String message = getStacktrace(tt);
				//1060 error per MSDN
				//Code	:	1060
				//Display Name :	ERROR_SERVICE_DOES_NOT_EXIST
				//Description :	The specified service does not exist as an installed service.
				if (message.indexOf("1060:") == -1) {
					IOException ex = new IOException(SimpleDesktop.DEFLANG.getString("SG_INSTALLER_FAILED_UNINSTALL_SERVICE")+": "+t.getMessage());
					ex.initCause(tt);
					throw ex;
				}
				//if we get here it wasn't installed anyway
				outputUtil.logMessage("No service to remove");
			} else {
				// With no cause there is no code to inspect, so every such failure is fatal.
				IOException ex = new IOException(SimpleDesktop.DEFLANG.getString("SG_INSTALLER_FAILED_UNINSTALL_SERVICE")+": "+t.getMessage());
				ex.initCause(tt);
				throw ex;
			}
		}
		
    	//copy files to target
		outputUtil.logMessage("Copying installation files");
    	// The jars prefer the cache copy and fall back to the native location, while
    	// SimpleService.exe prefers the native location. The exe goes into dir, not lib, because
    	// the service commands run it from dir.
    	if (new File(cacheLocation, "shelpapplet.jar").exists()) {
    		FileUtil.copyFile("shelpapplet.jar", cacheLocation, dirlib);
    	} else {
    		FileUtil.copyFile("shelpapplet.jar", nativeUtilsLocation, dirlib);
    	}
    	if (new File(cacheLocation, "liquidlnf.jar").exists()) {
    		FileUtil.copyFile("liquidlnf.jar", cacheLocation, dirlib);
    	} else {
    		FileUtil.copyFile("liquidlnf.jar", nativeUtilsLocation, dirlib);
    	}
    	if (new File(nativeUtilsLocation, "SimpleService.exe").exists()) {
    		FileUtil.copyFile("SimpleService.exe", nativeUtilsLocation, dir);
    	} else {
    		FileUtil.copyFile("SimpleService.exe", cacheLocation, dir);
    	}

		// These helpers come only from nativeUtilsLocation and are copied on every OS, so both
		// Windows and Mac natives land in lib.
		FileUtil.copyFile("utils_wnative.dll", nativeUtilsLocation, dirlib);
		FileUtil.copyFile("utils_wnative64.dll", nativeUtilsLocation, dirlib);
		FileUtil.copyFile("libutils_mnative.jnilib", nativeUtilsLocation, dirlib);
		FileUtil.copyFile("libutils_mnative64.jnilib", nativeUtilsLocation, dirlib);

    	FileUtil.copyFile("elevatesh.exe", nativeUtilsLocation, dirlib);
    	
    	FileUtil.copyFile("ScreenDump.exe", nativeUtilsLocation, dirlib);
    	
    	FileUtil.copyFile("shcad.exe", nativeUtilsLocation, dirlib);
    	
    	FileUtil.copyFile("SessionLauncher.exe", nativeUtilsLocation, dirlib);

    	
    	//copy translations
    	outputUtil.logMessage("Copying translations");
    	// Writes the translation bytes that startSGInstallation took from the message, so the
    	// installed service gets the same language.
    	FileUtil.storeBytesToFile(SimpleDesktop.DEFLANG_SRC, "default_translation.txt", dir);
    	
    	//copy local JRE if it exists
    	String javaHome = copyJRE(new File(dir, "jre"));
    	
    	//write the service configuration file
    	outputUtil.logMessage("Writing service configuration file");
    	// Config bytes are written verbatim, replacing any earlier serviceconfig.xml.
    	FileOutputStream fout = new FileOutputStream(dir+File.separator+"serviceconfig.xml");
    	fout.write(config);
    	fout.close();

    	//pick the java executable
    	String javaExe = VMFork.getJavaExe();
    	// When copyJRE copied a runtime, the java executable under dir/jre is used, so scripts and
    	// services point at the installed runtime.
    	if (javaHome != null) {
    		javaExe = VMFork.getJavaExe(javaHome);
    	}
    	
    	//now write the windows service file
    	if (System.getProperty("os.name").toLowerCase().indexOf("windows") != -1) {
        	StringBuffer sb = new StringBuffer();

        	// Normalises separators, then strips one trailing separator so WORKINGDIR has none. On
        	// Windows "C:/Gateway/" becomes "C:\Gateway\", and the backslash check then yields
        	// "C:\Gateway".
        	String path = dir;
        	path = path.replace('\\', File.separatorChar);
        	path = path.replace('/', File.separatorChar);
        	if (path.endsWith("/")) {
        		path = path.substring(0, path.length()-1);
        	}
        	if (path.endsWith("\\")) {
        		path = path.substring(0, path.length()-1);
        	}

        	// One KEY:value per line, ending with a blank line, read by SimpleService.exe
        	// -install. CMDLINE's lib\shelpapplet.jar is relative, so it resolves against
        	// WORKINGDIR.
        	sb.append("NAME:SimpleHelpSimpleGatewayService\n");
        	sb.append("DISPLAYNAME:SimpleHelp SimpleGateway Service\n");
        	sb.append("DESCRIPTION:SimpleHelp installed SimpleGateway Service\n");
        	sb.append("WORKINGDIR:"+path+"\n");
        	sb.append("CMDLINE:"+javaExe+" -cp lib\\shelpapplet.jar com.syrorio.sgateway.SimpleGatewayService\n");
        	sb.append("AUTORESTART:yes\n");
        	sb.append("INTERACTIVE:yes\n");
        	sb.append("\n");
        	
        	// Quoted copy for the batch files only, so a path with spaces stays one token; a value
        	// already starting with a quote is left as is.
        	String javaExeWQ = javaExe;
        	if (!javaExe.startsWith("\"")) {
        		javaExeWQ = "\""+javaExe+"\"";
        	}

        	outputUtil.logMessage("Writing Windows service file");
        	new File(dir+File.separator+"sgateway.service").delete();
        	FileOutputStream fout2 = new FileOutputStream(dir+File.separator+"sgateway.service");
        	fout2.write(sb.toString().getBytes());
        	fout2.close();
        	
        	// Both elevation batch files are only written here; the installer itself runs
        	// SimpleService.exe directly below.
        	FileOutputStream fout3 = new FileOutputStream(dir+File.separator+"installservice.bat");
        	fout3.write("cmd.exe /c lib\\elevatesh.exe SimpleService.exe -install sgateway.service".getBytes());
        	fout3.close();
        	
        	FileOutputStream fout4 = new FileOutputStream(dir+File.separator+"removeservice.bat");
        	fout4.write("cmd.exe /c lib\\elevatesh.exe SimpleService.exe -uninstall sgateway.service".getBytes());
        	fout4.close();
        	
    		FileOutputStream fout5 = new FileOutputStream(dir+File.separator+"gatewaystart.bat");
    		fout5.write((javaExeWQ+" -cp lib\\shelpapplet.jar com.syrorio.sgateway.SimpleGatewayService\n").getBytes());
        	fout5.close();
        	
    		FileOutputStream fout6 = new FileOutputStream(dir+File.separator+"gatewaystop.bat");
        	fout6.write((javaExeWQ+" -cp lib\\shelpapplet.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").getBytes());
        	fout6.close();
        	
        	//install the service
        	try {
        		outputUtil.logMessage("Installing Windows service");
        		// Any failure here, including one raised while parsing the tool's output, becomes
        		// an IOException with the translated install-failure message.
        		Process process = Runtime.getRuntime().exec("cmd.exe /c SimpleService.exe -install sgateway.service", null, new File(dir));
        		SimpleServiceOutputParser parser = new SimpleServiceOutputParser(process);
        		int result = process.waitFor();
        		parser.parse();
        	} catch (Throwable t) {
        		IOException ex = new IOException(SimpleDesktop.DEFLANG.getString("SG_INSTALLER_FAILED_INSTALL_SERVICE")+": "+t.getMessage());
        		ex.initCause(t);
        		throw ex;
        	}
    	} else {
    		//write a simple unix script
    		FileOutputStream fout6 = new FileOutputStream(dir+"/gatewaystart.sh");
    		// The start script backgrounds the JVM with &, while the stop script runs in the
    		// foreground.
    		fout6.write((javaExe+" -cp lib/shelpapplet.jar com.syrorio.sgateway.SimpleGatewayService &\n").getBytes());
        	fout6.close();
    		
    		FileOutputStream fout6b = new FileOutputStream(dir+"/gatewaystop.sh");
    		fout6b.write((javaExe+" -cp lib/shelpapplet.jar com.syrorio.sgateway.SimpleGatewayServiceStop\n").getBytes());
        	fout6b.close();
        	
    		outputUtil.logMessage("Stopping existing service");
        	// The stop class is awaited before the new gateway starts, so an instance from a
        	// previous install is asked to stop first. ProcessPrinter forwards both streams to
        	// System.out.
        	Process process = Runtime.getRuntime().exec(new String[]{javaExe,"-cp", "lib/shelpapplet.jar","com.syrorio.sgateway.SimpleGatewayServiceStop"}, null, new File(dir));
        	ProcessPrinter p = new ProcessPrinter(process, System.out, System.out);
        	int result = process.waitFor();
        	
        	outputUtil.logMessage("Starting new service");
        	// Started without waiting, so the installer moves on to cron setup while the gateway
        	// runs.
        	Process process2 = Runtime.getRuntime().exec(new String[]{javaExe,"-cp", "lib/shelpapplet.jar","com.syrorio.sgateway.SimpleGatewayService"}, null, new File(dir));
        	p = new ProcessPrinter(process2, System.out, System.out);
        	
        	//install a cron task to re-spawn the server
        	try {
        		outputUtil.logMessage("Adding cron entry");
            	File cronDir = new File(dir+"/cron");
            	cronDir.mkdirs();
            	
            	FileOutputStream fcron = new FileOutputStream(dir+"/cron/cronStart.sh");
            	
            	// On Linux the script targets root's reboot crontab and must export a display and
            	// an X authority file. Other Unix systems get only the cd and launch lines, in the
            	// current user's crontab.
            	if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1) {
            		fcron.write("export DISPLAY=:0\n".getBytes());
            		
            		//auto-detect xauth parameter for fully automated install
					String[] psOutput = RunCommandGetOutput.runCommandGetOutput(new String[]{"ps", "a"});
            		// The CharStack calls walk the first string returned for "ps a" to the text
            		// after an 'X' and then "-auth ". They take the next token as the X authority
            		// path, which is verified below.
            		CharStack stack = new CharStack(psOutput[0]);
            		stack.popUntil('X', false);
            		stack.popUntil("-auth ", false);
            		stack.popWhitespace();
            		String xAuthPath = stack.popText(true);
            		char[] sudoPassword = null;
            		boolean correctPassword = false;
            		// Prompts until the password passes the /tmp probe or the user cancels. /tmp
            		// exists on Unix systems, so a rejection there points at the password, not the
            		// path.
            		do {
	            		sudoPassword = getSudoPassword(outputUtil);
	            		if (sudoPassword != null) {
	            			try {
		            			// A plain false return also ends the loop; only
		            			// IncorrectPasswordException asks again.
		            			checkSudoFileExists(sudoPassword, "/tmp", outputUtil);
		            			correctPassword = true;
	            			} catch (IncorrectPasswordException ex) {
	            				outputUtil.logMessage("[SG Install] Sudo password incorrect. Asking again...");
	            				correctPassword = false;
	            			}
	            		}
            		} while (sudoPassword != null && !correctPassword);
            		if (sudoPassword != null) {
	            		outputUtil.logMessage("[SG Install] Checking XAuth locations...");
	            		// If root cannot see the parsed path, the listed display-manager files are
	            		// tried in order and the first one found wins; xAuthPath stays null when
	            		// none exist.
	            		if (!checkSudoFileExists(sudoPassword, xAuthPath, outputUtil)) {
	            			outputUtil.logMessage("[SG Install] Failed. Trying some common locations...");
		            		String[] alternatives = new String[]{"/var/gdm/:0.Xauth", "/var/lib/gdm/:0.Xauth", "/var/kdm/:0.Xauth", "/var/lib/kdm/:0.Xauth", "/var/xdm/:0.Xauth", "/var/lib/xdm/:0.Xauth"};
	            			xAuthPath = null;
	            			for (int i=0; i<alternatives.length && xAuthPath == null; i++) {
	            				String path = alternatives[i];
	    	            		if (checkSudoFileExists(sudoPassword, path, outputUtil)) {
	    	            			xAuthPath = path;
	    	            		}
	            			}
	            		}
	            		if (xAuthPath == null) {
	            			outputUtil.logMessage("[SG Install] Warning: XAuth is not set.");
	            			
	            			//no XAuth warning
	            			JOptionPane.showMessageDialog(null, SimpleDesktop.DEFLANG.getString("NO_XAUTH_SET")+"\n\n"+SimpleDesktop.DEFLANG.getString("NO_XAUTH_SET2"), SimpleDesktop.DEFLANG.getString("NO_XAUTH_SET_TITLE"), JOptionPane.WARNING_MESSAGE, ImageLoader.getImageIcon("images/48/general/warning.png"));
	            			
	            			//as root set XAUTHORITY to blank
	            			fcron.write(("export XAUTHORITY=\n").getBytes());
	            		} else {
		            		// Quoted so a path containing spaces or quotes survives the shell.
		            		fcron.write(("export XAUTHORITY="+shellQuote(xAuthPath)+"\n").getBytes());
	            		}
            		} else {
            			outputUtil.logMessage("[SG Install] Warning: XAuth is not set - password not provided.");
            			
            			//no XAuth warning
            			JOptionPane.showMessageDialog(null, SimpleDesktop.DEFLANG.getString("NO_XAUTH_SET")+"\n\n"+SimpleDesktop.DEFLANG.getString("NO_XAUTH_SET2"), SimpleDesktop.DEFLANG.getString("NO_XAUTH_SET_TITLE"), JOptionPane.WARNING_MESSAGE, ImageLoader.getImageIcon("images/48/general/warning.png"));
            			
            			//as root set XAUTHORITY to blank
            			fcron.write(("export XAUTHORITY=\n").getBytes());
            		}
            		
            		// The script cds into dir and launches with an absolute classpath, sending all
            		// output to cron/cron.log.
            		fcron.write(("cd "+shellQuote(dir)+"\n").getBytes());
            		fcron.write((shellQuote(javaExe)+" -cp "+shellQuote(dir+"/lib/shelpapplet.jar")+" com.syrorio.sgateway.SimpleGatewayService"+" > "+shellQuote(dir+"/cron/cron.log")+" 2>&1\n").getBytes());
            		
            		//install a reboot task as root if on linux
            		outputUtil.logMessage("[SG Install] Installing reboot service");
            		// Uses the sudo password to edit root's crontab. When the user cancelled the
            		// prompt, sudoPassword is null here.
            		CronTabUtil.addRebootCronJob("root", sudoPassword, "sh "+shellQuote(dir+"/cron/cronStart.sh"));
                	outputUtil.logMessage("[SG Install] Installed Reboot Service.");
            	} else {
            		fcron.write(("cd "+shellQuote(dir)+"\n").getBytes());
            		fcron.write((shellQuote(javaExe)+" -cp "+shellQuote(dir+"/lib/shelpapplet.jar")+" com.syrorio.sgateway.SimpleGatewayService"+" > "+shellQuote(dir+"/cron/cron.log")+" 2>&1\n").getBytes());
            		
            		//install a reboot task for this user
                	outputUtil.logMessage("[SG Install] Installing reboot service");
            		// No password is involved; the job is added for the user running the
            		// installer.
            		CronTabUtil.addRebootCronJob("sh "+shellQuote(dir+"/cron/cronStart.sh"));
                	outputUtil.logMessage("[SG Install] Installed Reboot Service.");
            	}
            	fcron.flush();
            	fcron.close();
        	} catch (Throwable t) {
        		// Any cron failure is logged twice and rethrown, but the gateway launched above is
        		// not stopped here.
        		outputUtil.logMessage("Unable to install CRON service: "+t.getMessage());
        		outputUtil.logError("Unable to install CRON service: "+t.getMessage());
        		t.printStackTrace();
        		IOException ex = new IOException(SimpleDesktop.DEFLANG.getString("SG_INSTALLER_FAILED_INSTALL_SERVICE"));
        		ex.initCause(t);
        		throw ex;
        	}
    	}
    	
	}
	
	/**
	 * Copies the running Java home into targetDirectory only when its path contains the standalone
	 * marker text checked below, returning the copy's absolute path. Otherwise it returns null and
	 * the installer's own java is used.
	 */
	private static String copyJRE(File targetDirectory) {
		String javaFolder = System.getProperty("java.home");
		if (javaFolder.indexOf("SimpleHelpStandalone") != -1) {
			System.out.println("[SG Install] This is a standalone fork.");
			
			MouseMover.copyContentsTo(new File(System.getProperty("java.home")), targetDirectory);
			
			System.out.println("[SG Install] Installing appropriate JRE files.");
			
			return targetDirectory.getAbsolutePath();
		} else {
			return null;
		}
	}
	
	/**
	 * Modal dialog. Returns the typed characters on OK, which may be an empty array, and null on
	 * Cancel or when closed.
	 */
	private static char[] getSudoPassword(ProcessOutputUtil outputUtil) {
		outputUtil.logMessage("[SG Install] Requesting SUDO password...");
		
		JLabel label = new JLabel("<html>"+SimpleDesktop.DEFLANG.getString("SUDO_MESSAGE")+"<br><br></html>");
		JLabel note = new JLabel("<html><br>"+SimpleDesktop.DEFLANG.getString("SUDO_NOTE")+"</html>");
		JPasswordField jpf = new JPasswordField();
		JPanel panel = new JPanel();
		
		panel.setLayout(new BorderLayout());
		panel.add(new JLabel(SimpleDesktop.DEFLANG.getString("SUDO_PASSWORD")+": "), BorderLayout.WEST);
		panel.add(jpf,BorderLayout.CENTER);
		panel.setBorder(BorderFactory.createEmptyBorder(0,30,0,30));
		
		int result = JOptionPane.showConfirmDialog(null, new Object[]{label, panel, note}, SimpleDesktop.DEFLANG.getString("SUDO_TITLE"), JOptionPane.OK_CANCEL_OPTION);
		
		if (result == JOptionPane.OK_OPTION) {
			outputUtil.logMessage("[SG Install] Got Password.");
			return jpf.getPassword();
		}
		
		return null;
	}
	
	/**
	 * The command is appended to "sudo -S " and run by sh -c, so callers must quote arguments, as
	 * checkSudoFileExists does with shellQuote. The password is sent with a trailing newline.
	 */
	private static Process runProcessWithPassword(char[] password, String command) throws IOException {
		//sudo -S reads the password from stdin, so it never appears on a command line
		Process process = Runtime.getRuntime().exec(new String[]{"sh", "-c", "sudo -S "+command});
		OutputStream stdin = process.getOutputStream();
		try {
			stdin.write((new String(password)+"\n").getBytes());
			stdin.flush();
			stdin.close();
		} catch (IOException e) {
			//the process may already have exited without reading the password
		}
		return process;
	}

	/**
	 * Wraps the value in single quotes and turns each ' into '\''. For example, it's becomes
	 * 'it'\''s', which the shell reads back as it's.
	 */
	static String shellQuote(String value) {
		return "'"+value.replace("'", "'\\''")+"'";
	}

	/**
	 * Separates a rejected sudo password from a file that does not exist.
	 */
	static class IncorrectPasswordException extends Exception {};
	
	/**
	 * Runs "sudo ls -- path", where -- stops a path starting with '-' being read as an option.
	 * Exit 0 means the file exists. A nonzero exit with "Password:" appearing at least twice in
	 * stderr (repeated prompts) or containing "Sorry" means a wrong password; anything else
	 * returns false.
	 */
	private static boolean checkSudoFileExists(char[] password, String authPath, ProcessOutputUtil outputUtil) throws IncorrectPasswordException {
		try {
			outputUtil.logMessage("[SG Install] Executing sudo process.");
			Process proc = runProcessWithPassword(password, "ls -- "+shellQuote(authPath));
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ByteArrayOutputStream berr = new ByteArrayOutputStream();
			ProcessPrinter p = new ProcessPrinter(proc, bout, berr);

			outputUtil.logMessage("[SG Install] Waiting for result.");
			
			int result = proc.waitFor();
			// Output is captured in memory so stderr can be searched for the password markers.
			bout.flush();
			berr.flush();
			String stdout = bout.toString();
			String stderr = berr.toString();
			
			//this only works for linux or unix
			if (result == 0) {
				return true;
			} else {
				//print results
				outputUtil.logMessage("[SG Install] failed with output: "+stderr+"\n");
				//check for wrong password
				if (stderr.indexOf("Password:") != -1 && stderr.indexOf("Password:") != stderr.lastIndexOf("Password:")) {
					//count > 1, definetely wrong password, please try again
					throw new IncorrectPasswordException();
				} 
				if (stderr.indexOf("Sorry") != -1) {
					throw new IncorrectPasswordException();
				}
				return false;
			}
		} catch (Throwable t) {
			// Rethrown because the catch-all would otherwise turn a wrong password into a plain
			// false.
			if (t instanceof IncorrectPasswordException) {
				throw (IncorrectPasswordException)t;
			}
			outputUtil.logMessage("Could not check status of file: "+authPath);
			t.printStackTrace();
			//fail
			return false;
		}
	}
	
	
	
	/**
	 * The append order fixes indexes 0 to 4, which startSGInstallation reads back by position and
	 * type; both sides must change together.
	 */
	public static Message getInstallMessage(byte[] configbytes, String cacheDir, String libsDir, String logFileLocation, byte[] translations) {
		Message message = new Message();
		message.append(configbytes);
		message.append(cacheDir);
		message.append(libsDir);
		message.append(logFileLocation);
		message.append(translations);
		return message;
	}
	
	/**
	 * The log is opened from index 3 before the try, so an error there propagates directly. Later
	 * failures, including a ClassCastException from a malformed message, are recorded as result 2
	 * rather than rethrown.
	 */
	public static void startSGInstallation(Message message) throws Throwable {
		ProcessOutputUtil outputUtil = null;
		outputUtil = initLog(new File((String)message.get(3)));
		try {
			byte[] configbytes = (byte[])message.get(0);
			String cacheDir = (String)message.get(1);
			String libsDir = (String)message.get(2);
			byte[] translations = (byte[])message.get(4);
			
			SimpleDesktop.DEFLANG_SRC = translations;
			// Replaces the translations used by every later getString call in this JVM.
			SimpleDesktop.DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(SimpleDesktop.DEFLANG_SRC));
			
			File installDir = SimpleGateway.getInstallLocation();
			// An unwritable install location aborts before any dialog is shown.
			if (!SimpleGateway.canWriteToDir(SimpleGateway.getInstallLocation())) {
				throw new IOException("SimpleGateway Install: Access Denied.");
			}
			
			outputUtil.logMessage("Showing visibility dialog");
			CancelListener cl = new CancelListener();
			try {
				//notify about the persistent connection
				VisibilityDialog vv = new VisibilityDialog(
						SimpleDesktop.DEFLANG.getString("PERSISTENT_CONNECTION_TITLE"),
						SimpleDesktop.DEFLANG.getString("CANCEL"),
						ImageLoader.getImageIcon("images/48/general/warning.png"),
						SimpleDesktop.DEFLANG.getString("PERSISTENT_CONNECTION_MESSAGE"),
						ImageLoader.getImageIcon("images/16/general/cross.png")
				);
				cl.vv = vv;
				vv.addActionListener(cl);
				vv.setVisible(true);
				try {
					synchronized(cl.NOTIFY) {
						// Waits up to 7000 ms. It returns early on a cancel click, and, as with
						// any Object.wait, also on a spurious wake-up.
						cl.NOTIFY.wait(7000); //wait seven seconds maximum for cancel
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
				vv.setVisible(false);
			} catch (Throwable t) {
				outputUtil.logMessage("Error showing visibility dialog: "+t.getMessage());
				t.printStackTrace();
			}
			if (!cl.cancelled) {
				installAndLaunchSimpleGateway(cacheDir, libsDir, installDir.getAbsolutePath(), configbytes, outputUtil);
				
				// 1 marks success; 2 is written below on failure.
				outputUtil.writeResult(1);
			}
		} catch (Throwable t) {
			if (outputUtil != null) {
				outputUtil.writeResult(2);
				outputUtil.logMessage(t.getMessage());
				outputUtil.logError(t.getMessage());
				outputUtil.logStackTrace(t);
			}
		} finally {
			if (outputUtil != null) {
				// Runs on success, failure and cancel, so the log is always closed once opened.
				outputUtil.close();
			}
		}
	}
	
	/**
	 * Opens the log file and records its absolute path as the first message.
	 */
	private static ProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
		ProcessOutputUtil output = new ProcessOutputUtil(logFile);
		output.logMessage("Created log file: "+logFile.getAbsolutePath());
		return output;
	}
}
