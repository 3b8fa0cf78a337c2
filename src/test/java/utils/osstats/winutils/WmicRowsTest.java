package utils.osstats.winutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class WmicRowsTest
{
	@Test
	public void cutsTheServiceTableAtTheHeaderOffsets()
	{
		TreeSet scripts = new TreeSet();
		File[] files = new File("/etc/init.d").listFiles();
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i].isFile() && files[i].canExecute())
				scripts.add(files[i].getName());
		assumeTrue(scripts.size() > 0);

		WmicUtil util = new WmicUtil();
		util.sendCommand(WmicUtilTest.SERVICES, false);
		WmicRows rows = new WmicRows(util.getResultsArray()[0]);
		assertEquals(Arrays.asList(new String[] { "Caption", "Description", "DisplayName", "Name", "PathName",
				"ProcessId", "Started", "StartMode", "StartName", "State", "Status" }), Arrays.asList(rows.getColumns()));
		TreeSet names = new TreeSet();
		String[][] data = rows.getData();
		for (int i = 0; i < data.length; i++)
		{
			names.add(data[i][3]);
			assertEquals("/etc/init.d/" + data[i][3], data[i][4]);
		}
		assertEquals(scripts, names);
		assertEquals(scripts.size(), data.length);
	}
}
