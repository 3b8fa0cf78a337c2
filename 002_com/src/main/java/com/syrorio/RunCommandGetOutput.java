package com.syrorio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import com.syrorio.utils.ProcessPrinter;

/**
 * Runs a command to its end and returns what it printed: { stdout, stderr }.
 */
public class RunCommandGetOutput
{
	public static String[] runCommandGetOutput(String command) throws IOException, InterruptedException
	{
		return getOutput(Runtime.getRuntime().exec(command));
	}

	public static String[] runCommandGetOutput(String[] command) throws IOException, InterruptedException
	{
		return getOutput(Runtime.getRuntime().exec(command));
	}

	private static String[] getOutput(Process p) throws IOException, InterruptedException
	{
		p.getOutputStream().close();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		new ProcessPrinter(p, bout, berr).join();
		p.waitFor();
		return new String[] { bout.toString(), berr.toString() };
	}
}
