package com.syrorio.nodelink.apache;

import com.syrorio.nodelink.http.HttpClientFactory;

import java.io.IOException;
import java.net.URL;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Makes the requests with Apache HttpClient, over a pool of kept-alive connections (the proxy
 * settings come from the usual Java system properties).
 */
public class ApacheHttpClientFactory implements HttpClientFactory
{
	CloseableHttpClient client;

	public ApacheHttpClientFactory()
	{
		PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();
		connections.setMaxTotal(100);
		connections.setDefaultMaxPerRoute(20);
		client = HttpClients.custom().setConnectionManager(connections).useSystemProperties().build();
	}

	public byte[] post(URL url, byte[] data, int timeout) throws IOException
	{
		HttpPost post = new HttpPost(url.toString());
		post.setConfig(RequestConfig.custom().setConnectTimeout(timeout).setConnectionRequestTimeout(timeout).setSocketTimeout(timeout).build());
		post.setEntity(new ByteArrayEntity(data, ContentType.APPLICATION_OCTET_STREAM));
		CloseableHttpResponse response = client.execute(post);
		try
		{
			int code = response.getStatusLine().getStatusCode();
			byte[] back = EntityUtils.toByteArray(response.getEntity());
			if (code != 200) throw new IOException("HTTP " + code + " from " + url);
			return back;
		}
		finally
		{
			response.close();
		}
	}
}
