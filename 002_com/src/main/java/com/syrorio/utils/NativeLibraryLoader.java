package com.syrorio.utils;

import java.io.File;

/**
 * Loads this program's native library for the running system from a folder: utils_wnative.dll
 * (utils_wnative64.dll on a 64-bit VM) on Windows, libutils_mnative.jnilib (or ...64) on
 * Mac OS X. Other systems have none. A library that is not in the folder is left unloaded.
 */
public class NativeLibraryLoader
{
	public static void loadFromFolder(String folder)
	{
		String os = System.getProperty("os.name", "").toLowerCase();
		String bits = System.getProperty("os.arch", "").indexOf("64") != -1 ? "64" : "";
		String name;
		if (os.startsWith("windows"))
		{
			name = "utils_wnative" + bits + ".dll";
		}
		else if (os.startsWith("mac"))
		{
			name = "libutils_mnative" + bits + ".jnilib";
		}
		else
		{
			return;
		}
		File lib = new File(folder, name);
		if (lib.exists())
		{
			System.load(lib.getAbsolutePath());
		}
	}
}
