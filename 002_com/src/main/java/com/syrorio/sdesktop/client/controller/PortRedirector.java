package com.syrorio.sdesktop.client.controller;

/**
 * The port redirections of a session, each known by its UID.
 */
public class PortRedirector
{
	PortRedirectController controller;

	public PortRedirector(PortRedirectController controller)
	{
		this.controller = controller;
	}

	/**
	 * Connections to localport on this machine go to remotehost:remoteport as seen from the customer's machine.
	 */
	public void addRedirection(int localport, String remotehost, int remoteport, long UID)
	{
	}

	/**
	 * Connections to localport on the customer's machine go to remotehost:remoteport as seen from this machine.
	 */
	public void addRemoteRedirection(int localport, String remotehost, int remoteport, long UID)
	{
	}

	public void removeRedirection(long UID)
	{
	}
}
