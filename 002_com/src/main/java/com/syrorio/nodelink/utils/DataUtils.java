package com.syrorio.nodelink.utils;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes big-endian ints and longs, and length-prefixed byte arrays and UTF-8 strings,
 * on streams. Every reader throws EOFException at the end of the stream.
 */
public class DataUtils
{
	public static void writeInt(OutputStream out, int n) throws IOException
	{
		byte[] dat = new byte[4];
		ByteArrayUtils.writeInt(dat, 0, n);
		out.write(dat);
	}

	public static void writeLong(OutputStream out, long n) throws IOException
	{
		byte[] dat = new byte[8];
		ByteArrayUtils.writeLong(dat, 0, n);
		out.write(dat);
	}

	public static void writeBoolean(OutputStream out, boolean b) throws IOException
	{
		out.write(b ? 1 : 0);
	}

	/**
	 * Writes the length of the array, then the array.
	 */
	public static void writeBytes(OutputStream out, byte[] dat) throws IOException
	{
		writeInt(out, dat.length);
		out.write(dat);
	}

	public static void writeString(OutputStream out, String s) throws IOException
	{
		writeBytes(out, s.getBytes("UTF-8"));
	}

	public static int readInt(InputStream in) throws IOException
	{
		return ByteArrayUtils.readInt(readBytes(in, 4), 0);
	}

	public static long readLong(InputStream in) throws IOException
	{
		return ByteArrayUtils.readLong(readBytes(in, 8), 0);
	}

	public static boolean readBoolean(InputStream in) throws IOException
	{
		int b = in.read();
		if (b == -1) throw new EOFException();
		return b != 0;
	}

	/**
	 * Reads exactly n bytes.
	 */
	public static byte[] readBytes(InputStream in, int n) throws IOException
	{
		byte[] dat = new byte[n];
		int got = 0;
		while (got < n)
		{
			int r = in.read(dat, got, n - got);
			if (r == -1) throw new EOFException("End of stream after " + got + " of " + n + " bytes");
			got += r;
		}
		return dat;
	}

	/**
	 * Reads an array written by writeBytes, refusing one longer than max.
	 */
	public static byte[] readNBytes(InputStream in, int max) throws IOException
	{
		int n = readInt(in);
		if (n < 0 || n > max) throw new IOException("Bad length " + n + " (at most " + max + " allowed)");
		return readBytes(in, n);
	}

	public static String readString(InputStream in) throws IOException
	{
		return readNString(in, Integer.MAX_VALUE);
	}

	public static String readNString(InputStream in, int max) throws IOException
	{
		return new String(readNBytes(in, max), "UTF-8");
	}

	/**
	 * Reads up to the next line feed and returns the line without its line feed or carriage
	 * return. A last line without a line feed is returned as it is.
	 */
	public static byte[] readLine(InputStream in) throws IOException
	{
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int b = in.read();
		if (b == -1) throw new EOFException();
		while (b != -1 && b != '\n')
		{
			line.write(b);
			b = in.read();
		}
		byte[] dat = line.toByteArray();
		if (dat.length > 0 && dat[dat.length - 1] == '\r')
		{
			line.reset();
			line.write(dat, 0, dat.length - 1);
			dat = line.toByteArray();
		}
		return dat;
	}

	/**
	 * Reads the rest of the stream as UTF-8 text.
	 */
	public static String readAllAsString(InputStream in) throws IOException
	{
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1)
		{
			all.write(buf, 0, n);
		}
		return new String(all.toByteArray(), "UTF-8");
	}
}
