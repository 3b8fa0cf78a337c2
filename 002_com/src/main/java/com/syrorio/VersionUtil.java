package com.syrorio;

/**
 * The version of this build, as the server's /version answers it and as the version cache
 * (sgversions/&lt;version&gt;) names it.
 */
public class VersionUtil
{
	private static final String VERSION = "3.8.0";

	public static String getVersion()
	{
		return VERSION;
	}

	/** True for a version text of dot-separated numbers, such as "3.8.0". */
	public static boolean isVersionValid(String version)
	{
		return version != null && version.matches("[0-9]+(\\.[0-9]+)*");
	}
}
