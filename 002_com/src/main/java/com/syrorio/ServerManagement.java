package com.syrorio;

/**
 * The editions the server runs: remote support, remote access, or both (the suite).
 * ServerConfig sets the flags from the root tag and the ServerFeatures of its file.
 */
public class ServerManagement
{
	public static boolean SIMPLEHELP = false;
	public static boolean SIMPLEGATEWAY = false;

	public static boolean isSimpleHelp( )
	{
		return SIMPLEHELP && !SIMPLEGATEWAY;
	}

	public static boolean isSimpleGateway( )
	{
		return SIMPLEGATEWAY && !SIMPLEHELP;
	}

	public static boolean isServerSuite( )
	{
		return SIMPLEHELP && SIMPLEGATEWAY;
	}
}
