package com.syrorio.sdesktop.util;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * A file or folder with everything under it, for the file transfers of both ends. Linked
 * folders are taken as empty folders, so no walk loops.
 */
public class FileTree
{
	/**
	 * The relative paths ('/' between names) of name under dir and, for a folder, of everything
	 * under it, each folder before its content.
	 */
	public static ArrayList list(File dir, String name)
	{
		ArrayList paths = new ArrayList();
		add(dir, name, paths);
		return paths;
	}

	static void add(File dir, String path, ArrayList paths)
	{
		paths.add(path);
		File f = new File(dir, path);
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
		{
			String[] names = f.list();
			for (int i = 0; names != null && i < names.length; i++)
			{
				add(dir, path + "/" + names[i], paths);
			}
		}
	}

	/**
	 * The bytes in the files of the listed paths.
	 */
	public static long size(File dir, ArrayList paths)
	{
		long n = 0;
		for (int i = 0; i < paths.size(); i++)
		{
			File f = new File(dir, (String) paths.get(i));
			if (f.isFile())
			{
				n += f.length();
			}
		}
		return n;
	}

	/**
	 * Deletes the file, or the folder with everything in it (a link, not what it points to).
	 */
	public static boolean delete(File f)
	{
		if (f.isDirectory() && !Files.isSymbolicLink(f.toPath()))
		{
			File[] files = f.listFiles();
			for (int i = 0; files != null && i < files.length; i++)
			{
				delete(files[i]);
			}
		}
		return f.delete();
	}
}
