package com.syrorio.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

import com.syrorio.utils.message.Message;

/**
 * The log a helper process (run elevated or as another user) writes for the process that started
 * it: one line per entry, "MSG: ", "ERR: " or "RESULT: " and the text, UTF-8. The starter reads it
 * back with ProcessResult.fromLogFile and may send it on as a Message.
 */
public class ProcessOutputUtil
{
	private static final int RESULT_OK = 1;
	private static final int RESULT_ERROR = 2;

	private PrintWriter out;

	public ProcessOutputUtil(File logFile) throws FileNotFoundException
	{
		try
		{
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(logFile), "UTF-8"), true);
		}
		catch (java.io.UnsupportedEncodingException e)
		{
			throw new Error(e);
		}
	}

	private void write(String prefix, String text)
	{
		String[] lines = String.valueOf(text).split("\r?\n");
		for (int i = 0; i < lines.length; i++)
			out.println(prefix + lines[i]);
	}

	public void logMessage(String msg)
	{
		write("MSG: ", msg);
	}

	/** An error meant for the user; it also goes to the log. */
	public void logError(String msg)
	{
		write("ERR: ", msg);
	}

	public void logStackTrace(Throwable t)
	{
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		write("MSG: ", sw.toString());
	}

	/** RESULT_OK (1) or RESULT_ERROR (2). */
	public void writeResult(int result)
	{
		write("RESULT: ", "" + result);
	}

	public void close()
	{
		out.close();
	}

	public static class ProcessResult
	{
		/** 0 while no result was written. */
		public int result = 0;
		public String log = "";
		public String logErrors = "";

		public boolean isOK()
		{
			return result == RESULT_OK;
		}

		public boolean isError()
		{
			return result == RESULT_ERROR;
		}

		public static ProcessResult fromLogFile(File logFile) throws IOException
		{
			ProcessResult r = new ProcessResult();
			StringBuffer log = new StringBuffer();
			StringBuffer errors = new StringBuffer();
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(logFile), "UTF-8"));
			try
			{
				String line;
				while ((line = in.readLine()) != null)
				{
					if (line.startsWith("RESULT: "))
						r.result = Integer.parseInt(line.substring(8).trim());
					else if (line.startsWith("ERR: "))
						errors.append(line.substring(5)).append('\n');
					if (line.startsWith("MSG: ") || line.startsWith("ERR: "))
						log.append(line.substring(5)).append('\n');
				}
			}
			finally
			{
				in.close();
			}
			r.log = log.toString();
			r.logErrors = errors.toString().trim();
			return r;
		}

		/** Values: Integer result, String log, String logErrors. */
		public Message toMessage()
		{
			Message m = new Message();
			m.append(Integer.valueOf(result));
			m.append(log);
			m.append(logErrors);
			return m;
		}

		public static ProcessResult fromMessage(Message m)
		{
			ProcessResult r = new ProcessResult();
			r.result = ((Integer) m.get(0)).intValue();
			r.log = (String) m.get(1);
			r.logErrors = (String) m.get(2);
			return r;
		}

		public String toString()
		{
			return "Process result " + result + (isOK() ? " (OK)" : isError() ? " (error)" : "")
					+ (logErrors.length() > 0 ? ", errors: " + logErrors : "") + "\n" + log;
		}
	}
}
