package com.syrorio.nodelink.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteArrayUtilsTest
{
	@Test
	public void intsAndLongsRoundTripBigEndian()
	{
		byte[] dat = new byte[12];
		ByteArrayUtils.writeInt(dat, 0, 0x80FF0102);
		ByteArrayUtils.writeLong(dat, 4, -2L);
		assertEquals((byte) 0x80, dat[0]);
		assertEquals(0x80FF0102, ByteArrayUtils.readInt(dat, 0));
		assertEquals(-2L, ByteArrayUtils.readLong(dat, 4));
	}
}
