package com.syrorio.shelp.util;

import com.syrorio.shelp.util.service.SimpleServiceOutputParser;
import com.syrorio.utils.CronTabUtil;
import com.syrorio.utils.ProcessOutputUtil;
import com.syrorio.utils.ProcessPrinter;

import java.io.File;
import java.io.IOException;

/**
 * Where the gateway service is installed on this computer, and its removal.
 */
public class SimpleGateway
{
	/**
	 * SimpleGateway in Program Files on Windows; elsewhere SimpleGateway in the home folder.
	 */
	public static File getInstallLocation()
	{
		if (OS.isWindows())
		{
			String programFiles = System.getenv("ProgramFiles");
			if (programFiles == null)
			{
				programFiles = "C:\\Program Files";
			}
			return new File(programFiles, "SimpleGateway");
		}
		return new File(System.getProperty("user.home"), "SimpleGateway");
	}

	/**
	 * Whether a file can be made in dir, which is made when missing.
	 */
	public static boolean canWriteToDir(File dir)
	{
		try
		{
			dir.mkdirs();
			File f = File.createTempFile("sgtest", ".tmp", dir);
			f.delete();
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/**
	 * Undoes what SimpleGatewayInstaller did in dir: stops and removes the service, takes its
	 * start at boot out of the crontabs and deletes dir.
	 */
	public static void uninstall(File dir, ProcessOutputUtil outputUtil) throws Exception
	{
		if (!new File(dir, "serviceconfig.xml").exists())
		{
			throw new IOException("SimpleGateway is not installed in " + dir);
		}

		if (OS.isWindows())
		{
			outputUtil.logMessage("Removing Windows service");
			Process process = Runtime.getRuntime().exec("cmd.exe /c SimpleService.exe -uninstall sgateway.service", null, dir);
			try
			{
				new SimpleServiceOutputParser(process).parse();
			}
			catch (Exception e)
			{
				// 1060: the service does not exist
				if (String.valueOf(e.getCause()).indexOf("1060:") == -1)
				{
					throw e;
				}
				outputUtil.logMessage("No service to remove");
			}
		}
		else
		{
			outputUtil.logMessage("Stopping service");
			Process process = Runtime.getRuntime().exec(new String[] {"sh", "gatewaystop.sh"}, null, dir);
			new ProcessPrinter(process, System.out, System.out);
			process.waitFor();

			String job = "sh " + SimpleGatewayInstaller.shellQuote(dir.getAbsolutePath() + "/cron/cronStart.sh");
			outputUtil.logMessage("Removing cron entry");
			try
			{
				CronTabUtil.removeRebootCronJob(job);
			}
			catch (IOException e)
			{
				outputUtil.logMessage("Not in this user's crontab: " + e.getMessage());
			}
			if (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1)
			{
				try
				{
					CronTabUtil.removeRebootCronJob("root", null, job);
				}
				catch (IOException e)
				{
					// without sudo rights root's entry stays; it does nothing once dir is gone
					outputUtil.logMessage("Root's crontab left as it is: " + e.getMessage());
				}
			}
		}

		outputUtil.logMessage("Deleting " + dir);
		FileUtil.deleteRecursively(dir);
	}
}
