package com.syrorio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class CentralDebuggingTest
{
	@Test
	public void loadsTheProgramsOwnSettingsFile() throws Exception
	{
		CentralDebugging.loadDebugSettings("NoSuchProgramHere");
		assertFalse(CentralDebugging.MSG_VERBOSE);
		File f = new File("CentralDebuggingTest_debug.properties");
		FileOutputStream out = new FileOutputStream(f);
		out.write("MSG_VERBOSE=true\nSHOW_TRACE_FOR_STDOUT_FLAG=marker\n".getBytes());
		out.close();
		try
		{
			CentralDebugging.loadDebugSettings("CentralDebuggingTest");
			assertTrue(CentralDebugging.MSG_VERBOSE);
			assertEquals("marker", CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG);
		}
		finally
		{
			f.delete();
			CentralDebugging.MSG_VERBOSE = false;
			CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = null;
		}
	}

	@Test
	public void versionTextFromServerIsChecked()
	{
		assertTrue(VersionUtil.isVersionValid(VersionUtil.getVersion()));
		assertFalse(VersionUtil.isVersionValid("<html>404</html>"));
	}
}
