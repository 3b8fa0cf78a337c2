package utils.osstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class WindowsStatsTest
{
	static volatile boolean spin;

	static double meminfo(List lines, String key)
	{
		for (int i = 0; i < lines.size(); i++)
			if (((String)lines.get(i)).startsWith(key))
				return Double.parseDouble(((String)lines.get(i)).replaceAll("\\D", "")) * 1024;
		throw new IllegalStateException(key);
	}

	@Test
	public void updateReadsMemoryDisksAndProcessesOfThisMachine() throws Exception
	{
		spin = true;
		Thread busy = new Thread() {
			public void run()
			{
				while (spin);
			}
		};
		busy.start();
		WindowsStats s = new WindowsStats();
		try
		{
			s.update();
		}
		finally
		{
			spin = false;
		}

		List mem = Files.readAllLines(Paths.get("/proc/meminfo"));
		double total = meminfo(mem, "MemTotal:");
		assertEquals(total, s.getMemoryFree() + s.getMemoryUsed(), 1);
		assertEquals(meminfo(mem, "MemAvailable:"), s.getMemoryFree(), total / 20);
		assertEquals(100 * s.getMemoryUsed() / total, s.mem_usage, 2);

		File root = new File("/");
		DiskSpaceStatistic c = s.getDiskSpaceStatistic()[0];
		assertEquals("C:", c.name);
		double size = root.getTotalSpace() - root.getFreeSpace() + root.getUsableSpace();
		assertEquals(root.getUsableSpace(), c.free, size / 100);
		assertEquals(size, c.free + c.used, size / 20);

		ProcessStatistic me = null;
		ProcessStatistic[] ps = s.getProcessStatistics();
		for (int i = 0; i < ps.length; i++)
			if (ps[i].id.equals("" + ProcessHandle.current().pid()))
				me = ps[i];
		assertNotNull(me);
		assertEquals("java", me.name);
		assertTrue(me.cmdLine, me.cmdLine.contains("java"));
		assertTrue("cpu " + me.cpuPercentage, me.cpuPercentage > 10);
	}

	@Test
	public void killProcessEndsTheProcess() throws Exception
	{
		Process p = new ProcessBuilder("sleep", "30").start();
		assertNull(new WindowsStats().killProcess("" + p.pid()));
		assertTrue(p.waitFor(5, TimeUnit.SECONDS));
	}
}
