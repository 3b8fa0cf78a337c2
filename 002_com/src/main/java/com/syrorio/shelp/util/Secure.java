package com.syrorio.shelp.util;

/**
 * Whether this program runs from the secure jar, whose classes are started through its
 * SecureRunner1 class.
 */
public class Secure
{
	public static boolean isSecureJar()
	{
		try
		{
			Class.forName("SecureRunner1");
			return true;
		}
		catch (Throwable t)
		{
			return false;
		}
	}
}
