package com.syrorio.utils.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RSATest
{
	@Test
	public void keyGenMainRoundTripsItsData()
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		try
		{
			RSAKeyGen.main(new String[] {"512"});
		}
		finally
		{
			System.setOut(old);
		}
		String out = bout.toString();
		assertFalse(out, out.contains("differ") || out.contains("do not match"));
		assertTrue(out.contains("PRIME P (512)") && out.contains("Encrypted message size = 1152 bytes"));
	}

	@Test
	public void roundTripKeepsLengthAndZerosAndRejectsOtherKeys()
	{
		RSAKeyGen k = new RSAKeyGen(300);
		byte dat[] = new byte[200];
		dat[150] = 7;
		byte enc[] = new RSAEncryptor(k.getPublicKey()).encrypt(dat);
		assertArrayEquals(dat, new RSADecryptor(k.getPrivateKeyCRT()).decrypt(enc));
		try
		{
			new RSADecryptor(new RSAKeyGen(300).getPrivateKeyCRT()).decrypt(enc);
			throw new AssertionError("decrypted with another key");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}
}
