package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Transport;

import java.net.URL;

/**
 * An Endpoint used to specify how to connect to a particular node over HTTP: packets are POSTed
 * to the URL, and packets for this side are fetched by polling it.
 */
public class HttpEndpoint implements Endpoint
{
	URL url;
	HttpClientFactory clientFactory;
	HttpServerFactory serverFactory;
	boolean isServerEndpoint = false;

	public HttpEndpoint(URL url)
	{
		this(url, new DefaultHttpClientFactory(), new DefaultHttpServerFactory());
	}

	public HttpEndpoint(URL url, HttpClientFactory clientFactory, HttpServerFactory serverFactory)
	{
		this.url = url;
		this.clientFactory = clientFactory;
		this.serverFactory = serverFactory;
	}

	public void setHttpClientFactory(HttpClientFactory clientFactory)
	{
		this.clientFactory = clientFactory;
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
		return url.toString();
	}

	public Transport newTransport(Node n)
	{
		return new HttpTransport(n);
	}
}
