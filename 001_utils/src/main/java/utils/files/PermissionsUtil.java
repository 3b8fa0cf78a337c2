package utils.files;

import java.io.File;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;

/**
 * File permissions for files other accounts must reach.
 */
public class PermissionsUtil
{
	/**
	 * Makes the files a path names readable by every account. The last part of the path may hold
	 * the wildcards * and ?, as in "C:\dir\*.*"; "*.*" names every file, as on Windows.
	 */
	public static void setReadableForAll(String path)
	{
		int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		File dir = new File(cut < 0 ? "." : path.substring(0, cut + 1));
		String pattern = path.substring(cut + 1);
		if (pattern.equals("*.*"))
			pattern = "*";
		PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + pattern);
		File[] files = dir.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++)
		{
			Path name = files[i].toPath().getFileName();
			if (matcher.matches(name) && !files[i].setReadable(true, false))
				System.out.println("[PermissionsUtil] Unable to make " + files[i] + " readable for all");
		}
	}
}
