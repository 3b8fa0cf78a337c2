package com.syrorio.nodelink.utils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URL;
import java.util.Iterator;

/**
 * Finds the HTTP proxy Java would use for a URL (from http.proxyHost, or from the system settings
 * when java.net.useSystemProxies is set).
 */
public class ProxyUtil
{
	/**
	 * @return {host, port} of the proxy, or null when the URL is reached directly
	 */
	public static String[] detectProxy(URL url) throws Exception
	{
		Iterator it = ProxySelector.getDefault().select(url.toURI()).iterator();
		while (it.hasNext())
		{
			Proxy proxy = (Proxy) it.next();
			if (proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress)
			{
				InetSocketAddress addr = (InetSocketAddress) proxy.address();
				return new String[] { addr.getHostString(), Integer.toString(addr.getPort()) };
			}
		}
		return null;
	}
}
