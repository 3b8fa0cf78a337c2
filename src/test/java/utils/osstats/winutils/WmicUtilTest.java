package utils.osstats.winutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class WmicUtilTest
{
	static final String SERVICES = "service get Caption,Description,DisplayName,Name,PathName,ProcessId,Started,StartMode,StartName,State,Status";

	@Test
	public void splitsTheSessionAtEachCommandsEcho() throws Exception
	{
		String mem = "PATH Win32_OperatingSystem get TotalVisibleMemorySize";
		WmicUtil util = new WmicUtil();
		util.sendCommand(SERVICES, false);
		util.sendCommand(mem, false);
		util.sendCommand(mem, false);
		String[] r = util.getResultsArray();
		assertEquals(3, r.length);
		assertTrue(r[0].startsWith("Caption") && r[0].indexOf("TotalVisibleMemorySize") == -1);
		String kb = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).replaceAll("\\D", "");
		for (int i = 1; i < 3; i++)
		{
			assertTrue(r[i].startsWith("TotalVisibleMemorySize"));
			assertEquals(r[i].lastIndexOf("TotalVisibleMemorySize"), 0);
			assertTrue(r[i].contains(kb));
		}
	}
}
