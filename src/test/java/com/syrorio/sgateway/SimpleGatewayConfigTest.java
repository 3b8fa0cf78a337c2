package com.syrorio.sgateway;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SimpleGatewayConfigTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void emptyValuesComeBackAsNotSetAndTheFileIsTheSavedBytes() throws Exception
	{
		// as the configure window leaves them with no proxy and no machine password
		SimpleGatewayConfig c = new SimpleGatewayConfig();
		c.setName("Desk <1> & \"2\"");
		c.setURLs(new String[] { "http://a:80/", "https://b/" });
		c.setProxyHost("");
		c.setProxyPort(0);
		c.setProxyUser("");
		c.setProxyPass("");
		c.setPassword("");
		File f = tmp.newFile("serviceconfig.xml");
		c.save(f, true);
		assertArrayEquals(c.save(true), Files.readAllBytes(f.toPath()));

		SimpleGatewayConfig r = new SimpleGatewayConfig(f, true);
		assertEquals("Desk <1> & \"2\"", r.getName());
		assertArrayEquals(new String[] { "http://a:80/", "https://b/" }, r.getURLs());
		assertNull(r.getProxyHost());
		assertNull(r.getProxyUser());
		assertNull(r.getPassword());
		assertEquals(f.lastModified(), r.getLastModified());

		c.setProxyHost("proxy");
		c.setProxyPort(3128);
		c.setProxyUser("u");
		c.setProxyPass("p");
		c.setPassword("pw");
		r = new SimpleGatewayConfig(c.save(true), true);
		assertEquals("proxy:3128 u p pw", r.getProxyHost() + ":" + r.getProxyPort() + " " + r.getProxyUser() + " " + r.getProxyPass() + " " + r.getPassword());
	}

	@Test
	public void otherXmlAndEmptyNamesAreRefused() throws Exception
	{
		try
		{
			new SimpleGatewayConfig("<serverconfig/>".getBytes(), true);
			fail();
		}
		catch (Exception expected)
		{
		}
		try
		{
			new SimpleGatewayConfig().setName(" ");
			fail();
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
