package com.syrorio.utils.os;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SystemInfoTest
{
	@Test
	public void reportStartsWithPaddedJavaVersion()
	{
		String info = SystemInfo.getFullInfo();
		assertTrue(info, info.startsWith("Java Version:     " + System.getProperty("java.version")));
		assertTrue(info, info.indexOf("\nOS:               " + System.getProperty("os.name")) != -1);
	}
}
