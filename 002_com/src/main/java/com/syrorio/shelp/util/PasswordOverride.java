package com.syrorio.shelp.util;

/**
 * The customer machine's password for the session being opened, when its side asks for one.
 */
public class PasswordOverride
{
	public static boolean REQUIRED = false;
	public static String PASSWORD = null;
}
