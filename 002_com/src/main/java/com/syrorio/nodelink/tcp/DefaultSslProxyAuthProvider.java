package com.syrorio.nodelink.tcp;

/**
 * The same user and password for every host.
 */
public class DefaultSslProxyAuthProvider implements SslProxyAuthProvider
{
	String user;
	String password;

	public DefaultSslProxyAuthProvider(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	public String[] getBasicCredentials(String host, int port)
	{
		return new String[] { user, password };
	}
}
