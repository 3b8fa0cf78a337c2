package com.syrorio;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * A translation bundle read from KEY=text lines. A key that is missing gives the key itself back
 * instead of throwing.
 */
public class SafeResourceBundle extends ResourceBundle
{
	private Properties props = new Properties();

	public SafeResourceBundle(InputStream in) throws IOException
	{
		props.load(new InputStreamReader(in, "UTF-8"));
	}

	protected Object handleGetObject(String key)
	{
		String s = props.getProperty(key);
		if (s == null)
			return key;
		return s;
	}

	public Enumeration getKeys()
	{
		return props.keys();
	}
}
