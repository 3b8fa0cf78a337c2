package com.syrorio.shelp.applet.properties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The technician's session settings, kept in a properties file in the user's home folder.
 */
public class StaticProperties
{
	public static final String PROP_COLDEPTH = "ColourDepth";
	public static final String PROP_UPDATEDELAY = "UpdateDelay";
	public static final String PROP_COLOUR = "Colour";
	public static final String PROP_FILTERING = "Filtering";
	public static final String PROP_BGSTATE = "BackgroundImage";
	public static final String PROP_AEROSTATE = "AeroEffects";
	public static final String PROP_USEHWACCEL = "UseHardwareAcceleration";
	public static final String PROP_TEXTECHO = "TextEcho";

	public static File FILE = new File(System.getProperty("user.home"), ".techsession.properties");

	static Properties props = null;

	static synchronized Properties get()
	{
		if (props == null)
		{
			props = new Properties();
			try
			{
				InputStream in = new FileInputStream(FILE);
				try
				{
					props.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				// no settings saved yet
			}
		}
		return props;
	}

	/**
	 * The value, or null when unset.
	 */
	public static String getProp(String key)
	{
		return get().getProperty(key);
	}

	/**
	 * The value when it is a number within min..max, else def.
	 */
	public static int getIntProp(String key, int def, int min, int max)
	{
		try
		{
			int v = Integer.parseInt(getProp(key).trim());
			if (v >= min && v <= max)
			{
				return v;
			}
		}
		catch (Exception e)
		{}
		return def;
	}

	public static boolean getBooleanProp(String key, boolean def)
	{
		String v = getProp(key);
		if (v == null)
		{
			return def;
		}
		return v.trim().equalsIgnoreCase("true") || v.trim().equalsIgnoreCase("on");
	}

	public static synchronized void setPropAndSave(String key, String value)
	{
		get().setProperty(key, value);
		try
		{
			OutputStream out = new FileOutputStream(FILE);
			try
			{
				props.store(out, "Technician session settings");
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("Could not save settings to " + FILE + ": " + e);
		}
	}
}
