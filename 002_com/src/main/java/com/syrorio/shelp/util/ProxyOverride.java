package com.syrorio.shelp.util;

/**
 * The HTTP proxy given on the command line, used for connections to the server; null for none.
 */
public class ProxyOverride
{
	public static String PROXY_HOST = null;
	public static String PROXY_PORT = null;
}
