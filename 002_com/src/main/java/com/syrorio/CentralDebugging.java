package com.syrorio;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

/**
 * Debug flags and timers shared by the programs. All flags are off by default; a program calls
 * loadDebugSettings(name) at start, which reads "name_debug.properties" from the working directory
 * if there is one (keys are the flag names below, values "true"/"false", or text for
 * SHOW_TRACE_FOR_STDOUT_FLAG).
 */
public class CentralDebugging
{
	public static boolean MSG_VERBOSE = false;
	public static boolean KEEP_SERVICE_FILES = false;
	public static boolean SHOW_KEY_INPUT_CODES = false;
	public static String SHOW_TRACE_FOR_STDOUT_FLAG = null;
	/** Prints the timers and multi-timers when set. */
	public static boolean TIMERS_VERBOSE = false;

	public static boolean SCR_FORCE_LARGE_CHUNKS = false;
	public static boolean SCR_FORCE_NON_JNI_GRAB = false;
	public static boolean SCR_FORCE_NON_NATIVE_FILTERING = false;
	public static boolean SCR_FORCE_SEND_ALL_CHUNKS = false;
	public static boolean SCR_FORCE_SEND_NO_CHUNKS = false;
	public static boolean SCR_GRAB_DUMP_VERBOSE = false;
	public static boolean SCR_NO_CHECK_FOR_BLACK_SCREEN = false;
	public static boolean SCR_NO_VISTAPLUS_CONTEXTUAL_NONNATIVE_GRABS = false;
	public static boolean SCR_RECORD_SCREEN = false;
	public static boolean SCR_SEND_NOTHING_ON_NO_CHANGE = false;
	public static boolean SCR_USE_MINIMAL_ENCODING = false;

	// name -> long[] {running since (0 when stopped), accumulated ms}
	private static HashMap timers = new HashMap();
	// name -> Long time of the last completed section
	private static HashMap multiTimers = new HashMap();

	public static void loadDebugSettings(String app) throws Exception
	{
		File f = new File(app + "_debug.properties");
		if (!f.exists())
			return;
		Properties p = new Properties();
		FileInputStream fin = new FileInputStream(f);
		try
		{
			p.load(fin);
		}
		finally
		{
			fin.close();
		}
		Enumeration keys = p.propertyNames();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			String value = p.getProperty(key).trim();
			Field field;
			try
			{
				field = CentralDebugging.class.getField(key);
			}
			catch (NoSuchFieldException e)
			{
				System.out.println("[CentralDebugging] Unknown debug setting " + key);
				continue;
			}
			if (!Modifier.isStatic(field.getModifiers()))
				continue;
			if (field.getType() == boolean.class)
				field.setBoolean(null, value.equalsIgnoreCase("true"));
			else
				field.set(null, value);
		}
		System.out.println("[CentralDebugging] Loaded debug settings from " + f.getAbsolutePath());
	}

	public static void timerStart(String name)
	{
		synchronized (timers)
		{
			long[] t = (long[]) timers.get(name);
			if (t == null)
			{
				t = new long[2];
				timers.put(name, t);
			}
			t[0] = System.currentTimeMillis();
		}
	}

	/** Adds the time since the last timerStart to the named timer's total. */
	public static void timerStop(String name)
	{
		synchronized (timers)
		{
			long[] t = (long[]) timers.get(name);
			if (t != null && t[0] != 0)
			{
				t[1] += System.currentTimeMillis() - t[0];
				t[0] = 0;
			}
		}
	}

	/** Ends the named timer, printing its total when TIMERS_VERBOSE is set. */
	public static void timerFinish(String name)
	{
		long[] t;
		synchronized (timers)
		{
			t = (long[]) timers.remove(name);
		}
		if (t != null && TIMERS_VERBOSE)
			System.out.println("[Timer] " + name + ": " + t[1] + " ms");
	}

	public static void multiTimerStart(String name)
	{
		synchronized (multiTimers)
		{
			multiTimers.put(name, Long.valueOf(System.currentTimeMillis()));
		}
	}

	/** Marks the end of one section of the named multi-timer, printing its time when TIMERS_VERBOSE is set. */
	public static void multiTimerSectionComplete(String name, String section)
	{
		long now = System.currentTimeMillis();
		Long last;
		synchronized (multiTimers)
		{
			last = (Long) multiTimers.put(name, Long.valueOf(now));
		}
		if (last != null && TIMERS_VERBOSE)
			System.out.println("[Timer] " + name + " / " + section + ": " + (now - last.longValue()) + " ms");
	}
}
