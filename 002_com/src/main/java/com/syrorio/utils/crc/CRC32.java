package com.syrorio.utils.crc;

/**
 * The standard CRC-32 (as java.util.zip computes it) as 4 bytes, most significant first.
 */
public class CRC32
{
	public static byte[] getCRC(byte dat[])
	{
		java.util.zip.CRC32 crc = new java.util.zip.CRC32();
		crc.update(dat);
		long v = crc.getValue();
		return new byte[] {(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}
}
