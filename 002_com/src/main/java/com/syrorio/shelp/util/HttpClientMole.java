package com.syrorio.shelp.util;

import java.lang.reflect.Field;
import java.net.URLConnection;

/**
 * Finds the JDK's internal HTTP client (the keep-alive socket) behind a connected
 * HttpURLConnection, so a caller can tell whether its requests share one socket. The field is
 * internal: on Java 9 and later it needs
 * --add-opens java.base/sun.net.www.protocol.http=ALL-UNNAMED (and .../https for https).
 * Returns null when it cannot be reached.
 */
public class HttpClientMole
{
	public static Object getHttpClientObject(URLConnection conn)
	{
		try
		{
			// an https connection keeps its HTTP connection in a delegate
			Object delegate = getField(conn, "delegate");
			if (delegate != null)
			{
				return getField(delegate, "http");
			}
			return getField(conn, "http");
		}
		catch (Throwable t)
		{
			return null;
		}
	}

	private static Object getField(Object o, String name) throws Exception
	{
		for (Class c = o.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			}
			catch (NoSuchFieldException e)
			{
			}
		}
		return null;
	}
}
