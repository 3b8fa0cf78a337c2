package com.syrorio.shelp.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Vector;

/**
 * runner.cfg, read by the shortcut launcher (a copy of exegreen.exe named &lt;id&gt;.exe): one
 * line per launcher, "&lt;id&gt;=&lt;command line&gt;". Arguments with a space are quoted unless
 * they already are.
 */
public class RunnerCfg
{
	public static void appendOrReplace(File file, String id, String[] command) throws IOException
	{
		StringBuffer line = new StringBuffer(id).append('=');
		for (int i = 0; i < command.length; i++)
		{
			String arg = command[i].trim();
			if (i > 0)
			{
				line.append(' ');
			}
			if ((arg.indexOf(' ') != -1 || arg.length() == 0) && !arg.startsWith("\""))
			{
				line.append('"').append(arg).append('"');
			}
			else
			{
				line.append(arg);
			}
		}

		Vector lines = new Vector();
		boolean replaced = false;
		if (file.exists())
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try
			{
				String s;
				while ((s = in.readLine()) != null)
				{
					if (s.startsWith(id + "="))
					{
						if (!replaced)
						{
							lines.add(line.toString());
						}
						replaced = true;
					}
					else
					{
						lines.add(s);
					}
				}
			}
			finally
			{
				in.close();
			}
		}
		if (!replaced)
		{
			lines.add(line.toString());
		}

		PrintStream out = new PrintStream(new FileOutputStream(file), false, "UTF-8");
		for (int i = 0; i < lines.size(); i++)
		{
			out.print(lines.get(i));
			out.print('\n');
		}
		out.close();
		if (out.checkError())
		{
			throw new IOException("Failed to write " + file);
		}
	}
}
