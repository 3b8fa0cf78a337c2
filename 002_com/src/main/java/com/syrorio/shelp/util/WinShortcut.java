package com.syrorio.shelp.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Windows shortcut (.lnk, the Shell Link format): the target as a local path, its
 * working folder and its icon.
 */
public class WinShortcut
{
	static final int HAS_LINK_INFO = 0x02;
	static final int HAS_WORKING_DIR = 0x10;
	static final int HAS_ICON_LOCATION = 0x40;
	static final int IS_UNICODE = 0x80;

	static final byte[] LINK_CLSID = {0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
			(byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46};

	/**
	 * @param path the shortcut's file; ".lnk" is added when it has no such ending
	 */
	public static void writeShortcut(String path, String target, String workDir, String icon, int iconIndex) throws IOException
	{
		if (!path.toLowerCase().endsWith(".lnk"))
		{
			path = path + ".lnk";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// header
		int32(out, 0x4C);
		out.write(LINK_CLSID);
		int32(out, HAS_LINK_INFO | HAS_WORKING_DIR | HAS_ICON_LOCATION | IS_UNICODE);
		int32(out, 0x20);
		for (int i = 0; i < 24; i++)
		{
			out.write(0);
		}
		File t = new File(target);
		int32(out, t.isFile() ? (int) t.length() : 0);
		int32(out, iconIndex);
		int32(out, 1);
		int16(out, 0);
		int16(out, 0);
		int32(out, 0);
		int32(out, 0);

		// link info: a volume id with an empty label, the local path and an empty suffix
		byte[] base = (target + "\0").getBytes("ISO-8859-1");
		int volumeIdSize = 0x11;
		int basePathOffset = 0x1C + volumeIdSize;
		int suffixOffset = basePathOffset + base.length;
		int32(out, suffixOffset + 1);
		int32(out, 0x1C);
		int32(out, 1);
		int32(out, 0x1C);
		int32(out, basePathOffset);
		int32(out, 0);
		int32(out, suffixOffset);
		int32(out, volumeIdSize);
		int32(out, 3);
		int32(out, 0);
		int32(out, 0x10);
		out.write(0);
		out.write(base);
		out.write(0);

		string(out, workDir);
		string(out, icon);

		// terminal block
		int32(out, 0);

		FileOutputStream fout = new FileOutputStream(path);
		try
		{
			out.writeTo(fout);
		}
		finally
		{
			fout.close();
		}
	}

	static void string(ByteArrayOutputStream out, String s) throws IOException
	{
		int16(out, s.length());
		out.write(s.getBytes("UTF-16LE"));
	}

	static void int16(ByteArrayOutputStream out, int n)
	{
		out.write(n & 0xFF);
		out.write((n >>> 8) & 0xFF);
	}

	static void int32(ByteArrayOutputStream out, int n)
	{
		int16(out, n & 0xFFFF);
		int16(out, n >>> 16);
	}
}
