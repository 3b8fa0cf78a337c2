package com.syrorio.nodelink.tcp;

/**
 * Gives the credentials for an HTTP CONNECT proxy that asks for them.
 */
public interface SslProxyAuthProvider
{
	/**
	 * @return {user, password} for reaching host:port through the proxy
	 */
	public String[] getBasicCredentials(String host, int port);
}
