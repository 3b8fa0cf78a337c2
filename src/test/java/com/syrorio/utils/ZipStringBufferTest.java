package com.syrorio.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ZipStringBufferTest
{
	@Test
	public void readsAcrossCompressedChunkEdges()
	{
		StringBuffer sb = new StringBuffer();
		ZipStringBuffer zbuf = new ZipStringBuffer(10);
		for (int i = 0; i < 5000; i++)
		{
			sb.append((char) ('a' + i % 26));
			zbuf.append((char) ('a' + i % 26));
		}
		assertEquals(5000, zbuf.length());
		assertEquals(sb.charAt(3071), zbuf.charAt(3071));
		assertEquals(sb.substring(1000, 4900), zbuf.substring(1000, 4900));
		assertEquals(sb.toString(), zbuf.toString());
	}
}
