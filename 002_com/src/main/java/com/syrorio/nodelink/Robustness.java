package com.syrorio.nodelink;

/**
 * Switches that make the transports fail on purpose, for testing how links recover.
 */
public class Robustness
{
	public static boolean ALL_TCP_CONNECTIONS_FAIL = false;
	public static boolean HALF_SSL_TCP_CONNECTIONS_FAIL = false;
	/** The next TCP send closes its socket first; the flag then clears itself */
	public static boolean BROKEN_UNDERLYING_CONNECTION = false;
	public static boolean ALL_TCP_BINDS_FAIL = false;
	public static boolean TEN_PERCENT_UDP_PACKET_LOSS = false;
	public static boolean ALL_UDP_BINDS_FAIL = false;
}
