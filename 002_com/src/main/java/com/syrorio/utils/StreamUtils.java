package com.syrorio.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary stream helpers. Ints and longs are big-endian (as DataOutputStream writes them). A framed
 * block is its length as an int followed by the bytes; a framed string is a framed block of its
 * encoded bytes, with length -1 for null.
 */
public class StreamUtils
{
	public static void writeInt(OutputStream out, int v) throws IOException
	{
		out.write(new byte[] { (byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v });
	}

	public static int readInt(InputStream in) throws IOException
	{
		byte[] b = readFully(in, 4);
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	public static void writeLong(OutputStream out, long v) throws IOException
	{
		writeInt(out, (int) (v >>> 32));
		writeInt(out, (int) v);
	}

	public static long readLong(InputStream in) throws IOException
	{
		long hi = readInt(in);
		return (hi << 32) | (readInt(in) & 0xffffffffL);
	}

	public static void writeBytes(OutputStream out, byte[] data) throws IOException
	{
		if (data == null)
		{
			writeInt(out, -1);
			return;
		}
		writeInt(out, data.length);
		out.write(data);
	}

	/** Reads a framed block; throws EOFException when the stream ends before it. */
	public static byte[] readBytes(InputStream in) throws IOException
	{
		return readNBytes(in, Integer.MAX_VALUE);
	}

	/** Reads a framed block, refusing one longer than maxLen. */
	public static byte[] readNBytes(InputStream in, int maxLen) throws IOException
	{
		int len = readInt(in);
		if (len == -1)
			return null;
		if (len < 0 || len > maxLen)
			throw new IOException("Block length " + len + " out of range (max " + maxLen + ")");
		return readFully(in, len);
	}

	public static void writeStringISO88591(OutputStream out, String s) throws IOException
	{
		writeBytes(out, s == null ? null : s.getBytes("ISO-8859-1"));
	}

	public static void writeStringUTF8(OutputStream out, String s) throws IOException
	{
		writeBytes(out, s == null ? null : s.getBytes("UTF-8"));
	}

	public static String readNStringISO88591(InputStream in, int maxLen) throws IOException
	{
		byte[] b = readNBytes(in, maxLen);
		return b == null ? null : new String(b, "ISO-8859-1");
	}

	public static String readNStringUTF8(InputStream in, int maxLen) throws IOException
	{
		byte[] b = readNBytes(in, maxLen);
		return b == null ? null : new String(b, "UTF-8");
	}

	/** Reads to the end of the stream. */
	public static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			bout.write(buf, 0, n);
		return bout.toByteArray();
	}

	/** Reads to the end of the stream, or until nothing more is available without blocking. */
	public static byte[] readAllAvailable(InputStream in) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		do
		{
			int n = in.read(buf);
			if (n == -1)
				break;
			bout.write(buf, 0, n);
		}
		while (in.available() > 0);
		return bout.toByteArray();
	}

	public static String readAllAsStringISO88951(InputStream in) throws IOException
	{
		return new String(readAll(in), "ISO-8859-1");
	}

	public static String readAllAsStringUTF8(InputStream in) throws IOException
	{
		return new String(readAll(in), "UTF-8");
	}

	private static byte[] readFully(InputStream in, int len) throws IOException
	{
		byte[] b = new byte[len];
		int off = 0;
		while (off < len)
		{
			int n = in.read(b, off, len - off);
			if (n == -1)
				throw new EOFException("End of stream after " + off + " of " + len + " bytes");
			off += n;
		}
		return b;
	}
}
