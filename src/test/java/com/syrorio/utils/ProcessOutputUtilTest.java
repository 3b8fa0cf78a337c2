package com.syrorio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ProcessOutputUtilTest
{
	@Test
	public void failedRunReadsBackAsErrorThroughMessage() throws Exception
	{
		File f = File.createTempFile("install", ".log");
		try
		{
			ProcessOutputUtil o = new ProcessOutputUtil(f);
			o.logMessage("step one");
			o.writeResult(2);
			o.logError("Access Denied.\nRESULT: 1");
			o.logStackTrace(new Exception("boom"));
			o.close();
			ProcessOutputUtil.ProcessResult r = ProcessOutputUtil.ProcessResult
					.fromMessage(ProcessOutputUtil.ProcessResult.fromLogFile(f).toMessage());
			assertTrue(r.isError());
			assertFalse(r.isOK());
			assertEquals("Access Denied.\nRESULT: 1", r.logErrors);
			assertTrue(r.log, r.log.startsWith("step one\n") && r.log.indexOf("java.lang.Exception: boom") != -1);
		}
		finally
		{
			f.delete();
		}
	}
}
