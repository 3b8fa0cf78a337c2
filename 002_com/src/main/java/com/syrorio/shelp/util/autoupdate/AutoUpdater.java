package com.syrorio.shelp.util.autoupdate;

import com.syrorio.VersionUtil;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.VMFork;

import java.awt.BorderLayout;
import java.awt.Image;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Keeps the program's jars for the version a server runs, each version in
 * sgversions/&lt;version&gt;/lib under the working folder, and starts programs from them.
 * <p>
 * From a server address ending in "/" it asks:
 * <ul>
 * <li>&lt;address&gt;version: the server's version, e.g. "3.8.0";</li>
 * <li>&lt;address&gt;jars: the names of that version's jar files, one a line;</li>
 * <li>&lt;address&gt;jars/&lt;name&gt;: one of them.</li>
 * </ul>
 * A jar already in the version's folder is not fetched again; each one is written under a
 * temporary name and renamed when complete, so a broken download is never taken for a jar.
 */
public class AutoUpdater
{
	static final String VERSIONS = "sgversions";

	/**
	 * Makes sure the jars of the server's version are here, fetching those that are missing.
	 * Returns the version, or null when the server cannot be asked or a jar cannot be fetched.
	 * mustUpdate is set when the caller needs the version now; without it this is a check in
	 * the background, ahead of need, and a failure is reported in one line.
	 */
	public static String checkForUpdateNow(String address, boolean mustUpdate)
	{
		return checkForUpdateNow(address, mustUpdate, null);
	}

	/**
	 * The same for the server at http://host:port/. When jars must be fetched, their progress
	 * is shown in the panel, under the splash image when there is one.
	 */
	public static String checkForUpdateNow(String host, int port, boolean mustUpdate, JPanel progressPanel, Image splash)
	{
		Progress progress = progressPanel == null ? null : new Progress(progressPanel, splash);
		return checkForUpdateNow("http://" + host + ":" + port + "/", mustUpdate, progress);
	}

	private static String checkForUpdateNow(String address, boolean mustUpdate, Progress progress)
	{
		try
		{
			String version = getText(address + "version").trim();
			if (!VersionUtil.isVersionValid(version))
			{
				throw new IOException("Not a version: " + version);
			}
			File lib = new File(getWorkingDirForVersion(version), "lib");
			lib.mkdirs();
			String[] names = getText(address + "jars").split("\n");
			ArrayList missing = new ArrayList();
			for (int i = 0; i < names.length; i++)
			{
				String name = names[i].trim();
				if (name.length() == 0)
				{
					continue;
				}
				if (!name.endsWith(".jar") || name.startsWith(".") || name.indexOf('/') != -1 || name.indexOf('\\') != -1)
				{
					throw new IOException("Not a jar name: " + name);
				}
				if (!new File(lib, name).exists())
				{
					missing.add(name);
				}
			}
			for (int i = 0; i < missing.size(); i++)
			{
				String name = (String) missing.get(i);
				System.out.println("Fetching " + name + " of version " + version + " from " + address);
				fetch(address + "jars/" + URLEncoder.encode(name, "UTF-8"), new File(lib, name), progress, i, missing.size());
			}
			return version;
		}
		catch (Exception e)
		{
			if (mustUpdate)
			{
				e.printStackTrace();
			}
			System.out.println("Update check against " + address + " failed - " + e);
			return null;
		}
	}

	private static String getText(String address) throws IOException
	{
		URLConnection conn = new URL(address).openConnection();
		conn.setUseCaches(false);
		InputStream in = conn.getInputStream();
		try
		{
			return StreamUtils.readAllAsStringUTF8(in);
		}
		finally
		{
			in.close();
		}
	}

	private static void fetch(String address, File target, Progress progress, int index, int count) throws IOException
	{
		File part = new File(target.getPath() + ".part");
		URLConnection conn = new URL(address).openConnection();
		conn.setUseCaches(false);
		long length = conn.getContentLengthLong();
		InputStream in = conn.getInputStream();
		OutputStream out = new FileOutputStream(part);
		try
		{
			byte[] buf = new byte[32768];
			long done = 0;
			int n;
			while ((n = in.read(buf)) != -1)
			{
				out.write(buf, 0, n);
				done += n;
				if (progress != null && length > 0)
				{
					progress.set((int) (100 * (index + (double) done / length) / count));
				}
			}
		}
		finally
		{
			in.close();
			out.close();
		}
		if (length >= 0 && part.length() != length)
		{
			part.delete();
			throw new IOException("Incomplete download of " + address);
		}
		if (!part.renameTo(target))
		{
			part.delete();
			throw new IOException("Unable to store " + target);
		}
	}

	/** The folder a program of the version runs in: sgversions/&lt;version&gt;, absolute */
	public static File getWorkingDirForVersion(String version)
	{
		return new File(VERSIONS, version).getAbsoluteFile();
	}

	/** The absolute paths of the version's jars, in name order */
	public static String[] getJarFilesForVersion(String version)
	{
		File lib = new File(getWorkingDirForVersion(version), "lib");
		String[] names = lib.list();
		ArrayList jars = new ArrayList();
		if (names != null)
		{
			Arrays.sort(names);
			for (int i = 0; i < names.length; i++)
			{
				if (names[i].endsWith(".jar"))
				{
					jars.add(new File(lib, names[i]).getPath());
				}
			}
		}
		return (String[]) jars.toArray(new String[jars.size()]);
	}

	/** A fork of the class's main from the version's jars, in the version's folder */
	public static VMFork getVMForkForVersion(String version, String className)
	{
		VMFork vm = new VMFork(className);
		vm.setWorkingDir(getWorkingDirForVersion(version));
		vm.setBaseClasspath(getJarFilesForVersion(version));
		return vm;
	}

	/** A progress bar under the splash image, put into the panel when the first jar is fetched */
	static class Progress
	{
		JPanel panel;
		Image splash;
		JProgressBar bar = null;

		Progress(JPanel panel, Image splash)
		{
			this.panel = panel;
			this.splash = splash;
		}

		void set(final int percent)
		{
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					if (bar == null)
					{
						bar = new JProgressBar(0, 100);
						bar.setStringPainted(true);
						bar.setString(SimpleDesktop.DEFLANG.getString("TAPPLET_UPDATING"));
						JPanel p = new JPanel(new BorderLayout(5, 5));
						if (splash != null)
						{
							p.add(new JLabel(new ImageIcon(splash)), BorderLayout.CENTER);
						}
						p.add(bar, BorderLayout.SOUTH);
						panel.removeAll();
						panel.add(p);
						panel.revalidate();
					}
					bar.setValue(percent);
				}
			});
		}
	}
}
