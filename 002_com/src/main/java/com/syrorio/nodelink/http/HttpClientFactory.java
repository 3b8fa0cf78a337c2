package com.syrorio.nodelink.http;

import java.io.IOException;
import java.net.URL;

/**
 * Makes the HTTP requests of an HTTP transport.
 */
public interface HttpClientFactory
{
	/**
	 * POSTs data to url and returns the body of the answer.
	 * 
	 * @param timeout ms to wait for the connection and for the answer
	 * @throws IOException if the request fails or the answer is not 200 OK
	 */
	public byte[] post(URL url, byte[] data, int timeout) throws IOException;
}
