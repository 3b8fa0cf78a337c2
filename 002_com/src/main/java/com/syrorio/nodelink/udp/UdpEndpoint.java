package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.net.InetAddress;

/**
 * A Endpoint used to specify how to connect to a particular node using UDP
 * 
 */
public class UdpEndpoint implements Endpoint
{
	InetAddress inetaddr;
	String host;
	int port;
	String stringval;
	boolean isServerEndpoint = false;
	/**
	 * Milliseconds; passed unchanged to every transport this endpoint creates.
	 */
	long udpConnectTimeout = 10000;
	String bindIp = null;
	
	public UdpEndpoint(String host, int port)
		{
		this.host = host;
		this.port = port;
		
		try
			{
			inetaddr = InetAddress.getByName(host);
			}
		catch(Exception x)
			{
			// On a lookup failure the error is only printed and inetaddr stays null.
			x.printStackTrace();
			}

		stringval = host+":"+port;
		}
	
	public UdpEndpoint(InetAddress returnhost, int port)
		{
		this.inetaddr = returnhost;
		this.port = port;
		
		stringval = inetaddr+":"+port;
		}	
	
	public void setReturnHost(InetAddress addr)
		{
		this.inetaddr = addr;		
		}
	
	/**
	 * Set the UDP connect timeout handed to transports created for this endpoint.
	 */		
	public void setUdpConnectTimeout(long millis)
		{
		this.udpConnectTimeout = millis;		
		}
	
	/** Specify which IP we want to bind our server to.
	 */
	public void setBindIp(String ip)
		{
		this.bindIp = ip;
		}
	
	public String toString()
		{
		return stringval;
		}
	
	/**
	 * Create an appropriate transport for this Endpoint depending on what kind of 
	 * endpoint it is -- (i.e. UDP, TCP, etc)
	 * 
	 * @see com.syrorio.nodelink.Node#setRemoteNodeAddress
	 */		
	public Transport newTransport(Node n)
		{
		// Each call builds a new transport; only the timeout is handed over, not host or port.
		return new UdpTransport(n, udpConnectTimeout);
		}

	public void setIsServerEndpoint(boolean b)
		{
		this.isServerEndpoint = b;
		}
	
	public boolean isServerEndpoint()
		{
		return isServerEndpoint;
		}
}
