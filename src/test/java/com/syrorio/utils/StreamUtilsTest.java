package com.syrorio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

import org.junit.Test;

public class StreamUtilsTest
{
	@Test
	public void framedValuesRoundTripBigEndian() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamUtils.writeInt(bout, 1195464257);
		StreamUtils.writeLong(bout, -5L);
		StreamUtils.writeStringUTF8(bout, "h\u00e9llo \u20ac");
		StreamUtils.writeStringISO88591(bout, null);
		StreamUtils.writeBytes(bout, new byte[] { 0, -1 });
		byte[] wire = bout.toByteArray();
		ByteArrayInputStream in = new ByteArrayInputStream(wire);
		assertEquals(1195464257, StreamUtils.readInt(in));
		assertEquals(-5L, StreamUtils.readLong(in));
		assertEquals("h\u00e9llo \u20ac", StreamUtils.readNStringUTF8(in, 100));
		assertNull(StreamUtils.readNStringISO88591(in, 100));
		assertArrayEquals(new byte[] { 0, -1 }, StreamUtils.readBytes(in));
		try
		{
			StreamUtils.readBytes(in);
			fail("no EOFException at the end of the stream");
		}
		catch (EOFException expected)
		{
		}
	}

	@Test(expected = IOException.class)
	public void readNBytesRefusesLongerBlock() throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		StreamUtils.writeBytes(bout, new byte[11]);
		StreamUtils.readNBytes(new ByteArrayInputStream(bout.toByteArray()), 10);
	}

	@Test
	public void hexRoundTripTakesEitherCase()
	{
		byte[] data = { 0, 15, -96, 127, -1 };
		String hex = HexData.byteArrayToHexString(data);
		assertEquals("000fa07fff", hex);
		assertArrayEquals(data, HexData.hexStringToByteArray(hex.toUpperCase()));
	}
}
