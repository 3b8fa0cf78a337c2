package com.syrorio.shelp.util;

import com.syrorio.utils.FileCopyUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File copies and writes of the gateway installer, by directory name.
 */
public class FileUtil
{
	/**
	 * Copies fromDir/name into toDir, made when missing. A file fromDir lacks is left out: not
	 * every system has every helper.
	 */
	public static void copyFile(String name, String fromDir, String toDir) throws IOException
	{
		if (!new File(fromDir, name).isFile())
		{
			System.out.println("[FileUtil] " + name + " is not in " + fromDir + ", not copied");
			return;
		}
		File to = new File(toDir);
		to.mkdirs();
		FileCopyUtil.copyFile(name, new File(fromDir), to);
	}

	/**
	 * Writes data as dir/name, replacing it.
	 */
	public static void storeBytesToFile(byte[] data, String name, String dir) throws IOException
	{
		new File(dir).mkdirs();
		FileOutputStream fout = new FileOutputStream(new File(dir, name));
		try
		{
			fout.write(data);
		}
		finally
		{
			fout.close();
		}
	}

	/**
	 * Deletes f and, for a directory, all it holds.
	 */
	public static void deleteRecursively(File f) throws IOException
	{
		File[] files = f.listFiles();
		for (int i = 0; files != null && i < files.length; i++)
		{
			deleteRecursively(files[i]);
		}
		if (f.exists() && !f.delete())
		{
			throw new IOException("Unable to delete " + f);
		}
	}
}
