package com.syrorio.utils;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;

public class VMForkTest
{
	@Test(timeout = 30000)
	public void forkRunsClassInWorkingDirWithArgs() throws Exception
	{
		File dir = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
		VMFork fork = new VMFork("com.syrorio.utils.os.SystemInfo", new String[] { "ignored arg" });
		fork.setVMSpecificArgs(new String[] { "-Dbrowser=probe" });
		fork.setWorkingDir(dir);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new ProcessPrinter(fork.fork(), out, out).join();
		String s = out.toString();
		assertTrue(s, s.indexOf("User Dir:         " + dir.getPath()) != -1);
		assertTrue(s, s.indexOf("Browser:          probe") != -1);
	}
}
