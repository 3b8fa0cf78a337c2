package com.syrorio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WindowsEnvironmentTest
{
	@Test
	public void programFilesComesBackTrimmedWithATrailingBackslash()
	{
		assertEquals("/opt\\", WindowsEnvironment.getProgramFiles());
	}
}
