/*
 * Launches a command through a temporary service. It writes a key-value service description file
 * into a directory holding copies of SimpleService.exe and elev_win.exe, makes that directory
 * readable for all, and runs SimpleService.exe -install on the file, with the elevation prefix in
 * front. The copy directory is made once per JVM and cached in a static field shared by every
 * instance. The constructor fills that cache and builds the prefix, so both launch methods can be
 * called right after construction. Each launch also starts a thread that deletes the service file
 * 30 seconds later, and an IOException is printed and reported as a null Process.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;
import com.syrorio.utils.FileCopyUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;

import utils.files.PermissionsUtil;
import com.syrorio.shelp.util.OS;
import com.syrorio.utils.VMFork;

public class SimpleServiceUtil {
	private File serviceDir;
	/**
	 * Replaced in the constructor by a prefix of four or seven strings, which is copied to the
	 * head of each command array.
	 */
	private String[] elevationArgs = new String[0];
	private String password = null;
	private String username = null;
	/**
	 * Cache shared by all instances, always ending in a separator; it is set only after a
	 * successful copy.
	 */
	private static String ELEVATESH_PATH = null;

	public SimpleServiceUtil(File serviceDirectory) {
		this(serviceDirectory, null, null);
	}

	public SimpleServiceUtil(File serviceDirectory, String username,
			String password) {
		this.serviceDir = serviceDirectory;
		System.out
				.println("[SimpleServiceUtil] Native libs dir is " + serviceDir);
		this.username = username;
		this.password = password;
		getAllAccessibleNativeUtilsDir(this.serviceDir);
		// Must run after username and password are assigned, since it picks the prefix form from
		// them.
		setElevationArgs();
	}

	private void setElevationArgs() {
		String elevateSHDir = getAllAccessibleNativeUtilsDir(this.serviceDir);

		// Both forms end with a second elev_win.exe --waitforreturncode pair before the
		// SimpleService.exe command; only the credential form adds --runas with the username and
		// password.
		if (this.username != null && this.password != null)
			elevationArgs = new String[] {
					elevateSHDir + "elev_win.exe",
					"--waitforreturncode",
					"--runas",
					this.username,
					this.password,
					elevateSHDir + "elev_win.exe",
					"--waitforreturncode"
			};
		else
			elevationArgs = new String[] {
					elevateSHDir + "elev_win.exe",
					"--waitforreturncode",
					elevateSHDir + "elev_win.exe",
					"--waitforreturncode"
			};
	}

	/**
	 * Returns the installer process, not the forked VM itself. The simpleserviceDir argument only
	 * matters when the static cache is still empty; once the cache is set, the cached copy
	 * directory is used whatever is passed.
	 */
	public Process launchVmForkViaService(String simpleserviceDir, VMFork fork) {

		try {
			String workingDir = new File(".").getAbsoluteFile()
					.getCanonicalPath();
			// A path starting with two backslashes is a UNC network path. It is replaced by a new
			// local directory, made by creating a temp file, deleting it and creating a directory
			// under the same name.
			if (workingDir.startsWith("\\\\")) {
				System.out
						.println("[SimpleHelpService] Found UNC path again: "
								+ workingDir);
				File temp = File.createTempFile("mousemover", null);
				temp.delete();
				temp.mkdirs();
				workingDir = temp.getCanonicalPath();
			}
			System.out
					.println("[SimpleHelpService] Using a working directory of "
							+ workingDir);

			File simpleServiceDirFile = new File(simpleserviceDir);
			// The service file, the command and the exec working dir all use the copied native
			// utils dir, which is made readable for all below.
			simpleserviceDir = getAllAccessibleNativeUtilsDir(simpleServiceDirFile);
			File serviceFile = File.createTempFile("MMoveLauncher",
					".service", new File(simpleserviceDir));
			// The random suffix is below 100000000; for example, Math.random() of 0.1234567891
			// gives ShTemporaryService12345678.
			String serviceName = "ShTemporaryService"
					+ (long) (100000000 * Math.random());

			System.out.println("[SimpleServiceUtil] Writing service file "
					+ serviceFile);

			String lineSeparator = System.getProperty("line.separator");
			if (lineSeparator == null || lineSeparator.length() == 0)
				lineSeparator = "\n";

			StringBuffer configuration = new StringBuffer();
			configuration.append("NAME:" + serviceName).append(lineSeparator);
			configuration.append("DISPLAYNAME:" + serviceName).append(
					lineSeparator);
			configuration.append("DESCRIPTION:" + serviceName).append(
					lineSeparator);
			configuration.append("WORKINGDIR:" + workingDir).append(
					lineSeparator);

			// Before XP the fork command runs directly; later versions wrap it in session_win.exe,
			// taken from serviceDir rather than the copy, and quoted so spaces in the path
			// survive.
			if (OS.isWindowsPreXp()) {
				configuration.append(
						"CMDLINE:" + fork.forkAsCommandString(new String[] {})).append(lineSeparator);
			} else {
				configuration
						.append("CMDLINE:\"" + serviceDir + "\\session_win.exe\" "
								+ fork.forkAsCommandString(new String[] {}))
						.append(lineSeparator);
			}
			configuration.append("AUTORESTART:no").append(lineSeparator);
			configuration.append("INTERACTIVE:yes").append(lineSeparator);
			configuration.append("RUNONCE:yes").append(lineSeparator);

			System.out.println("[SimpleServiceUtil] Service File Configuration:\n"+configuration.toString());

			PrintStream pout = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(serviceFile)));

			pout.println(configuration.toString());

			pout.close();
			System.out
					.println("[SimpleServiceUtil] Setting temp directory readable now.");
			// Runs after the file is closed so the new service file is covered by the pattern.
			PermissionsUtil.setReadableForAll(simpleserviceDir + "*.*");

			ArrayList commands = new ArrayList();
			for (int i = 0; i < elevationArgs.length; i++)
				commands.add(elevationArgs[i]);
			if (simpleserviceDir != null)
				commands.add(simpleserviceDir + "SimpleService.exe"); // full
																		// path
			else
				commands.add("SimpleService.exe");
			commands.add("-install");
			commands.add(serviceFile.getAbsoluteFile().getCanonicalPath());
			String[] cmds = new String[commands.size()];
			commands.toArray(cmds);

			System.out.println("[SimpleServiceUtil] Forking with elevation.");
			(new WaitAndDelete(this, serviceFile)).start();
			return Runtime.getRuntime().exec(cmds, null,
					new File(simpleserviceDir));
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * Same install flow as launchVmForkViaService, but with an empty CMDLINE and DOCAD:yes, and
	 * the JVM's current directory as the working dir with no UNC check; any Throwable yields null.
	 */
	public Process doCadViaService() {
		try {
			String simpleserviceDir = getAllAccessibleNativeUtilsDir(this.serviceDir);
			File serviceFile = File.createTempFile("CadLauncher", ".service",
					new File(simpleserviceDir));
			PrintStream pout = new PrintStream(new BufferedOutputStream(
					new FileOutputStream(serviceFile)));

			System.out
					.println("[SimpleServiceUtil] writing to service file "
							+ serviceFile);

			String serviceName = "ShTemporaryService"
					+ (long) (100000000 * Math.random());

			pout.println("NAME:" + serviceName);
			pout.println("DISPLAYNAME:" + serviceName);
			pout.println("DESCRIPTION:" + serviceName);
			pout.println("WORKINGDIR:"
					+ new File(".").getAbsoluteFile().getCanonicalPath());
			pout.println("CMDLINE:");
			pout.println("AUTORESTART:no");
			pout.println("INTERACTIVE:yes");
			pout.println("RUNONCE:yes");
			pout.println("DOCAD:yes");

			pout.close();
			System.out
					.println("[SimpleServiceUtil] Setting temp directory readable now.");
			PermissionsUtil.setReadableForAll(simpleserviceDir + "*.*");

			System.out
					.println("[SimpleServiceUtil] finished writing to service file "
							+ serviceFile);

			ArrayList commands = new ArrayList();
			for (int i = 0; i < elevationArgs.length; i++)
				commands.add(elevationArgs[i]);
			// With a prefix, the bare name goes to the elevation tool, while the process itself is
			// started in simpleserviceDir.
			if (elevationArgs.length == 0)
				commands.add(simpleserviceDir + "SimpleService.exe"); // full
																		// path
			else
				commands.add("SimpleService.exe");
			commands.add("-install");
			commands.add(serviceFile.getAbsoluteFile().getCanonicalPath());
			String[] cmds = new String[commands.size()];
			commands.toArray(cmds);

			System.out
					.println("[SimpleServiceUtil] notifying via elevated system");

			(new WaitAndDelete(this, serviceFile)).start();
			return Runtime.getRuntime().exec(cmds, null,
					new File(simpleserviceDir));
		} catch (IOException x) {
			x.printStackTrace();
			return null;
		} catch (Throwable x) {
			x.printStackTrace();
			return null;
		}
	}

	/**
	 * Sleeps 30000 ms and ignores interruption, so an interrupt only makes the delete happen
	 * sooner.
	 */
	static class WaitAndDelete extends Thread {
		File serviceFile;

		public WaitAndDelete(SimpleServiceUtil util, File serviceFile) {
			this.serviceFile = serviceFile;
		}

		public void run() {
			try {
				Thread.sleep(30000);
			} catch (Exception e) {
			}
			if (!CentralDebugging.KEEP_SERVICE_FILES)
				serviceFile.delete();
		}
	}

	/**
	 * Copies both executables once into a unique accessible temp dir, opens its permissions and
	 * caches the path. On any failure it returns the original directory with a separator appended,
	 * and since nothing is cached, the next call retries the copy.
	 */
	private static String getAllAccessibleNativeUtilsDir(File nativeLibsDir) {
		if (SimpleServiceUtil.ELEVATESH_PATH == null) {
			try {
				// copy ElevateSH to a readable temp dir
				File t = CacheDirUtil.createUniqueAccessibleTempDir("ElevateSH");
				System.out
						.println("[SimpleServiceUtil] Moving ElevateSH to readable directory: "
								+ t.getAbsolutePath());

				FileCopyUtil.copyFile("SimpleService.exe", nativeLibsDir, t);
				FileCopyUtil.copyFile("elev_win.exe", nativeLibsDir, t);

				String TEMP_PATH = t.getAbsolutePath();
				// Trims one trailing slash and then adds a separator, so the path ends in exactly
				// one separator and callers can append file names directly.
				if (TEMP_PATH.endsWith("/") || TEMP_PATH.endsWith("\\"))
					TEMP_PATH = TEMP_PATH.substring(0, TEMP_PATH.length() - 1);
				TEMP_PATH += File.separator;
				System.out
						.println("[SimpleServiceUtil] Setting temp directory readable now.");
				PermissionsUtil.setReadableForAll(TEMP_PATH + "*.*");

				SimpleServiceUtil.ELEVATESH_PATH = TEMP_PATH;
			} catch (Throwable t) {
				String tmp = nativeLibsDir.getAbsolutePath();
				if (tmp.endsWith("/") || tmp.endsWith("\\"))
					tmp = tmp.substring(0, tmp.length() - 1);
				tmp += File.separator;
				System.out
						.println("[SimpleServiceUtil] Unable to create all-accessible dir ("
								+ t + "), returning " + tmp);
				return tmp;
			}
		}

		return SimpleServiceUtil.ELEVATESH_PATH;
	}

	/**
	 * Runs doCadViaService from the current directory and prints the installer's exit code.
	 */
	public static void main(String[] args) throws Throwable {
		SimpleServiceUtil util = new SimpleServiceUtil(new File("."));
		Process process = util.doCadViaService();
		process.waitFor();
		Thread.sleep(2000);
		System.out.println("DONE - " + process.exitValue());

	}
}
