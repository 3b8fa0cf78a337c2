package com.syrorio.utils;

/**
 * Hex text for byte arrays: two digits per byte, no separators. Decoding takes either case.
 */
public class HexData
{
	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	public static String byteArrayToHexString(byte[] data)
	{
		StringBuffer sb = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
		{
			sb.append(DIGITS[(data[i] >> 4) & 0xf]);
			sb.append(DIGITS[data[i] & 0xf]);
		}
		return sb.toString();
	}

	/** Throws IllegalArgumentException on an odd length or a character that is no hex digit. */
	public static byte[] hexStringToByteArray(String hex)
	{
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("Odd number of hex digits");
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
		{
			int hi = Character.digit(hex.charAt(i * 2), 16);
			int lo = Character.digit(hex.charAt(i * 2 + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("Not a hex digit at " + (i * 2));
			data[i] = (byte) ((hi << 4) | lo);
		}
		return data;
	}
}
