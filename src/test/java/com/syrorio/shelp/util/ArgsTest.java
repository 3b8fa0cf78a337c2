package com.syrorio.shelp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ArgsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] ARGS = {"/tmp/en lang.txt", "false", "127.0.0.1", "8080", "null", "p\u00e4ss \"w\" &|;",
			"Name [ID:x_1:ID]", "", null, "SH_RETRY=true", "GROUP=a_b"};

	@Test
	public void encodedArgsComeBackEqual()
	{
		String enc = EncodedArgs.encodeArgs(ARGS);
		assertTrue(enc.matches("[A-Za-z0-9_]+"));
		assertArrayEquals(ARGS, EncodedArgs.unencodeArgs(enc, true));
		assertArrayEquals(new String[0], EncodedArgs.unencodeArgs(EncodedArgs.encodeArgs(new String[0]), false));
		assertArrayEquals(new String[] {""}, EncodedArgs.unencodeArgs(EncodedArgs.encodeArgs(new String[] {""}), false));
		assertArrayEquals(new String[] {"ARGV_plain"}, EncodedArgs.unencodeArgs("ARGV_plain", true));
		try
		{
			EncodedArgs.unencodeArgs("ARGV_s6", false);
			fail("a broken encoding was accepted");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void encryptedArgsComeBackEqualByIdOnly() throws Exception
	{
		String home = System.getProperty("user.home");
		System.setProperty("user.home", tmp.getRoot().getPath());
		try
		{
			String arg = EncryptedArgs.encryptArgs("scut1700000000000", ARGS);
			assertTrue(EncryptedArgs.isEncryptedArgs(arg));
			assertFalse(EncryptedArgs.isEncryptedArgs(EncodedArgs.encodeArgs(ARGS)));
			assertFalse(arg.contains("8080"));
			File stored = new File(tmp.getRoot(), ".remote-support/args/scut1700000000000.args");
			assertFalse(new String(Files.readAllBytes(stored.toPath()), "ISO-8859-1").contains("SH_RETRY"));

			assertArrayEquals(ARGS, EncryptedArgs.decryptArgs(arg, false));
			assertArrayEquals(ARGS, EncryptedArgs.decryptArgs(arg, true));
			assertFalse(stored.exists());
			try
			{
				EncryptedArgs.decryptArgs(arg, false);
				fail("a removed list was decrypted");
			}
			catch (IOException expected)
			{
			}
		}
		finally
		{
			System.setProperty("user.home", home);
		}
	}
}
