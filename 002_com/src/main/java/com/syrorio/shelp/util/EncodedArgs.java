package com.syrorio.shelp.util;

import com.syrorio.utils.HexData;

import java.nio.charset.StandardCharsets;

/**
 * Packs an argument list into one command-line argument made only of letters, digits and
 * underscores, so it passes unchanged through shells, launchers and Windows command lines.
 * <p>
 * Format: "ARGV", then per argument "_n" for null or "_s" followed by the hex of its UTF-8 bytes.
 * For example {"ab", null, ""} is "ARGV_s6162_n_s".
 */
public class EncodedArgs
{
	static final String PREFIX = "ARGV";

	public static String encodeArgs(String[] args)
	{
		StringBuffer sb = new StringBuffer(PREFIX);
		for (int i = 0; i < args.length; i++)
		{
			if (args[i] == null)
			{
				sb.append("_n");
			}
			else
			{
				sb.append("_s").append(HexData.byteArrayToHexString(args[i].getBytes(StandardCharsets.UTF_8)));
			}
		}
		return sb.toString();
	}

	/**
	 * Reverses encodeArgs. A string that is not in that form is returned as the only argument
	 * when plainIfNotEncoded is set, and refused with an IllegalArgumentException otherwise.
	 */
	public static String[] unencodeArgs(String encoded, boolean plainIfNotEncoded)
	{
		String[] args = decode(encoded);
		if (args != null)
		{
			return args;
		}
		if (plainIfNotEncoded)
		{
			return new String[] {encoded};
		}
		throw new IllegalArgumentException("Not an encoded argument list");
	}

	private static String[] decode(String s)
	{
		if (s == null || !s.startsWith(PREFIX))
		{
			return null;
		}
		if (s.length() == PREFIX.length())
		{
			return new String[0];
		}
		if (s.charAt(PREFIX.length()) != '_')
		{
			return null;
		}
		String[] parts = s.substring(PREFIX.length() + 1).split("_", -1);
		String[] args = new String[parts.length];
		for (int i = 0; i < parts.length; i++)
		{
			String p = parts[i];
			if (p.equals("n"))
			{
				args[i] = null;
			}
			else if (p.startsWith("s") && (p.length() % 2) == 1 && isHex(p, 1))
			{
				args[i] = new String(HexData.hexStringToByteArray(p.substring(1)), StandardCharsets.UTF_8);
			}
			else
			{
				return null;
			}
		}
		return args;
	}

	private static boolean isHex(String s, int from)
	{
		for (int i = from; i < s.length(); i++)
		{
			if ("0123456789abcdefABCDEF".indexOf(s.charAt(i)) == -1)
			{
				return false;
			}
		}
		return true;
	}
}
