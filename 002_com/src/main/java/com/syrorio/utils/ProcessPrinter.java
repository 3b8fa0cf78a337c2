package com.syrorio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a process's stdout and stderr to the given streams until both end. It starts itself;
 * join() returns once both streams of the process are drained.
 */
public class ProcessPrinter extends Thread
{
	private Process process;
	private OutputStream out;
	private Thread errPipe;

	public ProcessPrinter(Process process, OutputStream out, OutputStream err)
	{
		this.process = process;
		this.out = out;
		errPipe = new Pipe(process.getErrorStream(), err);
		errPipe.setDaemon(true);
		errPipe.start();
		setDaemon(true);
		start();
	}

	public void run()
	{
		try
		{
			StreamPiper.pipe(process.getInputStream(), out);
		}
		catch (IOException e)
		{
		}
		try
		{
			errPipe.join();
		}
		catch (InterruptedException e)
		{
		}
	}

	private static class Pipe extends Thread
	{
		private InputStream in;
		private OutputStream out;

		Pipe(InputStream in, OutputStream out)
		{
			this.in = in;
			this.out = out;
		}

		public void run()
		{
			try
			{
				StreamPiper.pipe(in, out);
			}
			catch (IOException e)
			{
			}
		}
	}
}
