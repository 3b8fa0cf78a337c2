package com.syrorio.shelp.util;

/**
 * Which operating system this VM runs on, from the os.name and os.version properties.
 */
public class OS
{
	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** Windows NT 6.0 (Vista) or later. */
	public static boolean isWindowsVistaOrAbove()
	{
		return isWindows() && getMajorVersion() >= 6;
	}

	/** Windows older than XP (95, 98, ME, NT 4, 2000). */
	public static boolean isWindowsPreXp()
	{
		if (!isWindows())
			return false;
		String name = System.getProperty("os.name", "").toLowerCase();
		return name.indexOf("95") != -1 || name.indexOf("98") != -1 || name.indexOf(" me") != -1
				|| name.indexOf(" nt") != -1 || name.indexOf("2000") != -1;
	}

	private static int getMajorVersion()
	{
		String v = System.getProperty("os.version", "0");
		int end = 0;
		while (end < v.length() && Character.isDigit(v.charAt(end)))
			end++;
		return end == 0 ? 0 : Integer.parseInt(v.substring(0, end));
	}
}
