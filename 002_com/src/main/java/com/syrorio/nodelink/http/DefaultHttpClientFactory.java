package com.syrorio.nodelink.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes the requests with the JDK's HttpURLConnection (which keeps connections alive and uses
 * the proxy Java is set up with).
 */
public class DefaultHttpClientFactory implements HttpClientFactory
{
	public byte[] post(URL url, byte[] data, int timeout) throws IOException
	{
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
		conn.setUseCaches(false);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/octet-stream");
		conn.setFixedLengthStreamingMode(data.length);
		OutputStream out = conn.getOutputStream();
		out.write(data);
		out.close();
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK)
		{
			conn.disconnect();
			throw new IOException("HTTP " + code + " from " + url);
		}
		InputStream in = conn.getInputStream();
		byte[] back = in.readAllBytes();
		in.close();
		return back;
	}
}
