package com.syrorio.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Starts a class's main in a new Java VM: java [vm args] -cp classpath className [class args].
 * The classpath is this VM's unless a base classpath is set; the working directory is this VM's
 * unless one is set.
 */
public class VMFork
{
	private String className;
	private String[] classArgs = new String[0];
	private String[] vmArgs = new String[0];
	private String[] baseClasspath = null;
	private File workingDir = null;

	public VMFork(String className)
	{
		this.className = className;
	}

	public VMFork(String className, String[] classArgs)
	{
		this.className = className;
		setClassArgs(classArgs);
	}

	public void setClassArgs(String[] classArgs)
	{
		this.classArgs = classArgs == null ? new String[0] : classArgs;
	}

	public void setVMSpecificArgs(String[] vmArgs)
	{
		this.vmArgs = vmArgs == null ? new String[0] : vmArgs;
	}

	public void setBaseClasspath(String[] baseClasspath)
	{
		this.baseClasspath = baseClasspath;
	}

	public void setWorkingDir(File workingDir)
	{
		this.workingDir = workingDir;
	}

	public static String getJavaExe()
	{
		return getJavaExe(System.getProperty("java.home"));
	}

	public static String getJavaExe(String javaHome)
	{
		boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
		return javaHome + File.separator + "bin" + File.separator + (windows ? "java.exe" : "java");
	}

	/** The given entries joined with the path separator, or this VM's classpath when null. */
	public static String getClassPath(String[] entries)
	{
		if (entries == null)
			return System.getProperty("java.class.path");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < entries.length; i++)
		{
			if (i > 0)
				sb.append(File.pathSeparator);
			sb.append(entries[i]);
		}
		return sb.toString();
	}

	private String[] getCommand(String[] prefix, String[] extraArgs)
	{
		ArrayList cmd = new ArrayList();
		for (int i = 0; prefix != null && i < prefix.length; i++)
			cmd.add(prefix[i]);
		cmd.add(getJavaExe());
		for (int i = 0; i < vmArgs.length; i++)
			cmd.add(vmArgs[i]);
		cmd.add("-cp");
		cmd.add(getClassPath(baseClasspath));
		cmd.add(className);
		for (int i = 0; i < classArgs.length; i++)
			cmd.add(classArgs[i]);
		for (int i = 0; extraArgs != null && i < extraArgs.length; i++)
			cmd.add(extraArgs[i]);
		return (String[]) cmd.toArray(new String[cmd.size()]);
	}

	public Process fork() throws IOException
	{
		return fork(null);
	}

	/** Forks with the prefix command (a launcher and its arguments) before the java command. */
	public Process fork(String[] prefixCommand) throws IOException
	{
		return Runtime.getRuntime().exec(getCommand(prefixCommand, null), null, workingDir);
	}

	/** The command line with extraArgs after the class arguments, each part quoted when it holds a space. */
	public String forkAsCommandString(String[] extraArgs)
	{
		String[] cmd = getCommand(null, extraArgs);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cmd.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			if (cmd[i].indexOf(' ') != -1 || cmd[i].length() == 0)
				sb.append('"').append(cmd[i]).append('"');
			else
				sb.append(cmd[i]);
		}
		return sb.toString();
	}

	public String toString()
	{
		return "VMFork" + java.util.Arrays.asList(getCommand(null, null)) + (workingDir == null ? "" : " in " + workingDir);
	}
}
