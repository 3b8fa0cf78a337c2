package com.syrorio.nodelink;

/**
 * Where and how a remote node can be reached (UDP, TCP, HTTP...).
 */
public interface Endpoint
{
	/**
	 * Create the transport that carries packets for this kind of endpoint.
	 */
	public Transport newTransport(Node n) throws Exception;
}
