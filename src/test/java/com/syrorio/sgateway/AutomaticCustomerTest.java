package com.syrorio.sgateway;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AutomaticCustomerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void readsTheGatewaySettingsFromTheFolderTheVersionRunsUnder() throws Exception
	{
		// the gateway forks the customer in <gateway>/sgversions/<version>
		File gw = tmp.getRoot();
		SimpleGatewayConfig c = new SimpleGatewayConfig();
		c.setName("box9");
		c.setURLs(new String[] { "http://127.0.0.1:1/" });
		c.save(new File(gw, "serviceconfig.xml"), true);
		File version = new File(gw, "sgversions/3.8.0");
		version.mkdirs();

		String dir = System.getProperty("user.dir");
		System.setProperty("user.dir", version.getPath());
		try
		{
			AutomaticCustomer ac = new AutomaticCustomer("127.0.0.1", 1, "id");
			ac.loadGatewayConfig();
			assertEquals("box9", ac.name);
		}
		finally
		{
			System.setProperty("user.dir", dir);
		}
	}
}
