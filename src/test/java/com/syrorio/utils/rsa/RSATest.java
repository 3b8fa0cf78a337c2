package com.syrorio.utils.rsa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import com.syrorio.utils.random.ISAAC;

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

	@Test
	public void generatorsMadeAtTheSameTimeKeepTheirOwnPrimeSize()
	{
		final RSAKeyGen other[] = new RSAKeyGen[1];
		// the second generator is made while the first is seeding its prime threads
		ISAAC rand = new ISAAC()
		{
			public byte[] nextBytes(int n)
			{
				if (other[0] == null)
					other[0] = new RSAKeyGen(128);
				return super.nextBytes(n);
			}
		};
		RSAKeyGen k = new RSAKeyGen(300, rand, null, true);
		assertEquals(300, k.getPrivateKeyCRT()[0].bitLength());
		assertEquals(300, k.getPrivateKeyCRT()[1].bitLength());
		assertEquals(128, other[0].getPrivateKeyCRT()[0].bitLength());
	}
}
