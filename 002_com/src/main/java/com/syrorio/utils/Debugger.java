package com.syrorio.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;

/**
 * Logging to stdout (info can be switched off) and named stopwatches.
 */
public class Debugger
{
	public static boolean PRINT_INFO = true;

	private static HashMap timers = new HashMap();

	public static void info(String msg)
	{
		if (PRINT_INFO)
			System.out.println("[INFO] " + msg);
	}

	public static void warning(String msg)
	{
		System.out.println("[WARNING] " + msg);
	}

	public static void error(String msg)
	{
		System.out.println("[ERROR] " + msg);
	}

	/** Starts (or restarts) the named stopwatch. */
	public static void start(String timerName)
	{
		synchronized (timers)
		{
			timers.put(timerName, Long.valueOf(System.currentTimeMillis()));
		}
	}

	/** Stops the named stopwatch and returns "name: N ms". */
	public static String finish(String timerName)
	{
		Long started;
		synchronized (timers)
		{
			started = (Long) timers.remove(timerName);
		}
		if (started == null)
			return timerName + ": not started";
		return timerName + ": " + (System.currentTimeMillis() - started.longValue()) + " ms";
	}

	public static String getStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		pw.flush();
		return sw.toString();
	}
}
