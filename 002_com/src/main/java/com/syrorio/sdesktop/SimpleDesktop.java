package com.syrorio.sdesktop;

import java.io.ByteArrayInputStream;
import java.util.ResourceBundle;

import com.syrorio.SafeResourceBundle;
import com.syrorio.shelp.util.CustomerInfo;

/**
 * The technician application object: the settings every part of the session reads.
 */
public class SimpleDesktop
{
	/** The bytes of the default translation, as shipped beside the classes */
	public static byte[] DEFLANG_SRC;
	public static ResourceBundle DEFLANG;

	public static String MACHINEPASS = null;
	public static String TECHPASS = null;
	public static String TARGET_ID = null;
	public static CustomerInfo TARGET = null;
	public static String[] LAUNCH_ARGS = new String[0];
	public static boolean CONNECT_TO_PROXY = true;

	static
	{
		try
		{
			DEFLANG_SRC = SimpleDesktop.class.getResourceAsStream("/default_translation.txt").readAllBytes();
			DEFLANG = new SafeResourceBundle(new ByteArrayInputStream(DEFLANG_SRC));
		}
		catch (Exception e)
		{
			throw new RuntimeException("Default translation missing", e);
		}
	}

	public static class ProxyConnectSettings
	{
		public boolean retry;
		public boolean isMachine;
		public String group;
		public String host;
		public int port;
		public String username;
		public String password;
		public String id;
		public String techname;
	}
}
