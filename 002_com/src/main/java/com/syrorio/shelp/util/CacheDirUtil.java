package com.syrorio.shelp.util;

import java.io.File;
import java.io.IOException;

/**
 * Where the technician client keeps what it fetches from the server (jars, translations,
 * branding), and fresh temp directories other accounts can read.
 */
public class CacheDirUtil
{
	/** The cache directory, .remote-support in the home folder, made when missing; no trailing separator */
	public static String getCacheDir()
	{
		File dir = new File(System.getProperty("user.home"), ".remote-support");
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** A new, empty directory in the temp folder whose name starts with prefix, readable and listable by all */
	public static File createUniqueAccessibleTempDir(String prefix) throws IOException
	{
		File dir = File.createTempFile(prefix, "");
		dir.delete();
		if (!dir.mkdirs())
			throw new IOException("Unable to create directory " + dir);
		dir.setReadable(true, false);
		dir.setExecutable(true, false);
		return dir;
	}
}
