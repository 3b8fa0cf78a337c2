package com.syrorio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RunCommandGetOutputTest
{
	@Test
	public void returnsBothStreamsDrained() throws Exception
	{
		String[] out = RunCommandGetOutput.runCommandGetOutput(new String[] { "sh", "-c",
				"head -c 100000 /dev/zero | tr '\\0' o; echo; echo err >&2" });
		assertEquals(100001, out[0].length());
		assertEquals("err\n", out[1]);
	}
}
