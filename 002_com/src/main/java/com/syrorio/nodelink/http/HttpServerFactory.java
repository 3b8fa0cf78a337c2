package com.syrorio.nodelink.http;

import java.io.IOException;

/**
 * Runs the HTTP server of an HTTP transport that accepts incoming nodes.
 */
public interface HttpServerFactory
{
	/**
	 * Serves POSTs to any path on the port, on all interfaces, answering each with
	 * transport.handleRequest; a request it throws on is answered 400.
	 */
	public void startServer(int port, HttpTransport transport) throws IOException;
}
