package com.syrorio;

/**
 * Which product this program runs as: the remote support tool (SIMPLEHELP, the default) or the
 * gateway that keeps a machine reachable (SIMPLEGATEWAY). The programs set the flags at start.
 */
public class ClientManagement
{
	public static boolean SIMPLEGATEWAY = false;
	public static boolean SIMPLEHELP = true;

	public static boolean isSimpleGateway()
	{
		return SIMPLEGATEWAY;
	}

	public static boolean isSimpleHelp()
	{
		return SIMPLEHELP;
	}
}
