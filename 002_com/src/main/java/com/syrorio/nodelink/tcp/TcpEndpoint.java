package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

/**
 * An Endpoint used to specify how to connect to a particular node using TCP: directly or through
 * an HTTP CONNECT proxy.
 */
public class TcpEndpoint implements Endpoint
{
	String host;
	int port;
	boolean ssl = false;
	String proxyhost = null;
	int proxyport;
	SslProxyAuthProvider auth = null;
	long lastReceivedData = 0;
	String bindIp = null;
	long tcpConnectTimeout = 10000;
	boolean isServerEndpoint = false;
	TcpSocketHandler alternateSocketHandler = null;

	public TcpEndpoint(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/**
	 * Connect through the HTTP CONNECT proxy at proxyhost:proxyport, logging in with auth if the
	 * proxy asks.
	 */
	public TcpEndpoint(String host, int port, String proxyhost, int proxyport, SslProxyAuthProvider auth)
	{
		this(host, port);
		this.proxyhost = proxyhost;
		this.proxyport = proxyport;
		this.auth = auth;
	}

	/**
	 * Incoming sockets that are not NodeLink sockets are offered to this handler.
	 */
	public void setAlternateSocketHandler(TcpSocketHandler handler)
	{
		this.alternateSocketHandler = handler;
	}

	public TcpSocketHandler getAlternateSocketHandler()
	{
		return alternateSocketHandler;
	}

	/**
	 * Accept incoming connections on this address only (default: every address).
	 */
	public void setBindIp(String ip)
	{
		this.bindIp = ip;
	}

	public void setIsServerEndpoint(boolean b)
	{
		this.isServerEndpoint = b;
	}

	public boolean isServerEndpoint()
	{
		return isServerEndpoint;
	}

	public String toString()
	{
		return host + ":" + port;
	}

	public Transport newTransport(Node n)
	{
		return new TcpTransport(n, tcpConnectTimeout);
	}
}
