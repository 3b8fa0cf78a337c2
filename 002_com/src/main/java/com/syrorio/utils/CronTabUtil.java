package com.syrorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * Adds and removes "@reboot" jobs in a crontab, through the crontab program (and sudo for
 * another user's crontab).
 */
public class CronTabUtil
{
	/**
	 * Makes command run at each boot as this user.
	 */
	public static void addRebootCronJob(String command) throws IOException
	{
		edit(null, null, command, true);
	}

	/**
	 * Makes command run at each boot as user, changing user's crontab through sudo.
	 * @param password this user's sudo password, or null where sudo asks for none
	 */
	public static void addRebootCronJob(String user, char[] password, String command) throws IOException
	{
		edit(user, password, command, true);
	}

	public static void removeRebootCronJob(String command) throws IOException
	{
		edit(null, null, command, false);
	}

	public static void removeRebootCronJob(String user, char[] password, String command) throws IOException
	{
		edit(user, password, command, false);
	}

	private static void edit(String user, char[] password, String command, boolean add) throws IOException
	{
		String job = "@reboot " + command;

		String[] got = run(user, password, new String[] {"-l"});
		String table = got[0];
		if (!got[2].equals("0"))
		{
			// "no crontab for <user>" means an empty one
			if (got[1].indexOf("no crontab") == -1)
			{
				throw new IOException("crontab -l failed: " + got[1].trim());
			}
			table = "";
		}

		ArrayList lines = new ArrayList();
		String[] old = table.split("\n");
		boolean had = false;
		for (int i = 0; i < old.length; i++)
		{
			if (old[i].trim().equals(job))
			{
				had = true;
			}
			else if (old[i].length() > 0)
			{
				lines.add(old[i]);
			}
		}
		if (add)
		{
			lines.add(job);
		}
		else if (!had)
		{
			return;
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.size(); i++)
		{
			sb.append(lines.get(i)).append('\n');
		}

		File f = File.createTempFile("crontab", ".txt");
		try
		{
			FileOutputStream fout = new FileOutputStream(f);
			fout.write(sb.toString().getBytes());
			fout.close();
			// the file must be readable by the user sudo runs crontab as
			f.setReadable(true, false);

			got = run(user, password, new String[] {f.getAbsolutePath()});
			if (!got[2].equals("0"))
			{
				throw new IOException("crontab failed: " + got[1].trim());
			}
		}
		finally
		{
			f.delete();
		}
	}

	/**
	 * Runs crontab with args, for user through sudo when user is set.
	 * @return stdout, stderr, exit code
	 */
	private static String[] run(String user, char[] password, String[] args) throws IOException
	{
		ArrayList cmd = new ArrayList();
		if (user != null)
		{
			cmd.add("sudo");
			// the password comes on stdin, or sudo must not ask for one
			cmd.add(password != null ? "-S" : "-n");
			cmd.add("crontab");
			cmd.add("-u");
			cmd.add(user);
		}
		else
		{
			cmd.add("crontab");
		}
		for (int i = 0; i < args.length; i++)
		{
			cmd.add(args[i]);
		}

		Process p = Runtime.getRuntime().exec((String[]) cmd.toArray(new String[cmd.size()]));
		OutputStream stdin = p.getOutputStream();
		try
		{
			if (user != null && password != null)
			{
				stdin.write((new String(password) + "\n").getBytes());
			}
			stdin.close();
		}
		catch (IOException e)
		{
			// sudo may have ended without reading it
		}
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ByteArrayOutputStream berr = new ByteArrayOutputStream();
		try
		{
			new ProcessPrinter(p, bout, berr).join();
			return new String[] {bout.toString(), berr.toString(), "" + p.waitFor()};
		}
		catch (InterruptedException e)
		{
			throw new IOException("Interrupted");
		}
	}
}
