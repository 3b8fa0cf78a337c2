package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The machine shortcut on Windows: a Shell Link file read back as Windows reads it. */
public class WinShortcutTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static String utf16(ByteBuffer b)
	{
		byte[] s = new byte[2 * b.getShort()];
		b.get(s);
		return new String(s, StandardCharsets.UTF_16LE);
	}

	@Test
	public void shortcutPointsAtTheLauncherFromItsFolder() throws Exception
	{
		String target = "C:\\Tech\\scut1700000000000.exe";
		WinShortcut.writeShortcut(new File(tmp.getRoot(), "Front desk").getPath(), target, "C:\\Tech", target, 0);
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(tmp.getRoot(), "Front desk.lnk").toPath())).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(0x4C, b.getInt());
		assertEquals(0x0000000000021401L, b.getLong(4));
		assertEquals(0x46000000000000C0L, b.getLong(12));
		int flags = b.getInt(20);
		assertEquals("link info, working dir, icon, unicode", 0xD2, flags);

		int info = 76;
		int size = b.getInt(info);
		assertEquals(1, b.getInt(info + 8));
		int path = info + b.getInt(info + 16);
		int end = path;
		while (b.get(end) != 0)
			end++;
		assertEquals(target, new String(b.array(), path, end - path, StandardCharsets.ISO_8859_1));
		assertEquals(0, b.get(info + b.getInt(info + 24)));

		b.position(info + size);
		assertEquals("C:\\Tech", utf16(b));
		assertEquals(target, utf16(b));
		assertEquals("terminal block", 0, b.getInt());
		assertEquals(b.capacity(), b.position());
	}
}
