package com.syrorio.shelp.util.service;

import com.syrorio.utils.ProcessOutputParser;
import com.syrorio.utils.ProcessPrinter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Reads what a run of SimpleService.exe (the Windows service installer) prints and tells whether
 * it failed. A failure prints "&lt;Windows error code&gt;: &lt;text&gt;".
 */
public class SimpleServiceOutputParser extends ProcessOutputParser
{
	Process process;
	ByteArrayOutputStream output = new ByteArrayOutputStream();
	ProcessPrinter printer;

	public SimpleServiceOutputParser(Process process)
	{
		this.process = process;
		printer = new ProcessPrinter(process, output, output);
	}

	/**
	 * Waits for the process's end. Throws when it failed; the cause's message is what it printed,
	 * so the error code can be looked for there.
	 */
	public void parse() throws Exception
	{
		printer.join();
		int result = process.waitFor();
		String text = output.toString().trim();
		System.out.println("[SimpleService] " + text);

		if (result != 0)
		{
			Exception x = new Exception("SimpleService.exe failed with exit code " + result);
			x.initCause(new IOException(text));
			throw x;
		}
	}
}
