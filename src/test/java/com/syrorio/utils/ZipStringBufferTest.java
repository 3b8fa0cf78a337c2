package com.syrorio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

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

	@Test
	public void keepsEveryCharAcrossCompressedChunkEdges() throws Exception
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < 1023; i++)
			sb.append('a');
		// the pair straddles the first chunk edge
		sb.append("\uD83D\uDE00 \u00e9\u20ac\u4e2d");
		for (int i = 0; i < 1100; i++)
			sb.append('z');
		ZipStringBuffer zbuf = new ZipStringBuffer(1024);
		zbuf.append(sb.toString());
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		zbuf.toStream(bout);
		assertArrayEquals(sb.toString().getBytes(), bout.toByteArray());
		assertEquals(sb.charAt(1024), zbuf.charAt(1024));
		assertEquals(sb.toString(), zbuf.toString());
	}
}
