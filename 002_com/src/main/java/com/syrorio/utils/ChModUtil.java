package com.syrorio.utils;

import java.io.File;

/**
 * Opens file permissions on macOS, where the gateway runs as root but its files are shared with
 * the user's session. Elsewhere these do nothing.
 */
public class ChModUtil
{
	private static boolean isMac()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("mac");
	}

	/** Makes the file, or the directory and everything in it, readable, writable and executable by all. */
	public static void chmodFreeForAllMacOnly(File f)
	{
		if (!isMac())
			return;
		f.setReadable(true, false);
		f.setWritable(true, false);
		f.setExecutable(true, false);
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			chmodFreeForAllMacOnly(children[i]);
	}

	/** Makes the file or directory readable by all (and a directory enterable by all). */
	public static void chmodReadForAllMacOnly(File f)
	{
		if (!isMac())
			return;
		f.setReadable(true, false);
		if (f.isDirectory())
			f.setExecutable(true, false);
	}
}
