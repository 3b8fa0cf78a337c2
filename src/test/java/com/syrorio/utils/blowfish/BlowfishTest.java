package com.syrorio.utils.blowfish;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class BlowfishTest
{
	static final String KEY = "a key longer than the fifty-six bytes Blowfish takes as it is, like the config key";

	@Test
	public void secureAndOldReturnExactlyTheBytesEncrypted()
	{
		Blowfish bf = new Blowfish();
		bf.init(KEY);
		byte dat[] = "xx0123456789abcdefg".getBytes();
		for (int len = 0; len <= 16; len += 8)
		{
			byte part[] = Arrays.copyOfRange(dat, 2, 2 + len + 1);
			byte sec[] = bf.encryptSecure(dat, 2, len + 1, true);
			assertArrayEquals(part, bf.decryptSecure(sec, 0, true));
			assertArrayEquals(part, bf.decryptSecure(bf.encryptSecure(dat, 2, len + 1, false), 0, false));
			byte old[] = bf.encryptOld(dat, 2, len + 1);
			byte shifted[] = new byte[old.length + 3];
			System.arraycopy(old, 0, shifted, 3, old.length);
			assertArrayEquals(part, bf.decryptOld(shifted, 3));
		}
		// fresh IV each time: equal plaintexts do not give equal ciphertexts
		assertFalse(Arrays.equals(bf.encryptSecure(dat, 0, 8, false), bf.encryptSecure(dat, 0, 8, false)));
		Blowfish other = new Blowfish();
		other.init(new byte[] {1, 2, 3, 4});
		try
		{
			other.decryptSecure(bf.encryptSecure(dat, 0, dat.length, true), 0, true);
			throw new AssertionError("decrypted with another key");
		}
		catch (IllegalArgumentException expected)
		{
		}
	}

	@Test
	public void streamsRoundTripWritesOfAnySize() throws Exception
	{
		byte key[] = "0123456789abcdef".getBytes();
		byte dat[] = new byte[3000];
		for (int i = 0; i < dat.length; i++)
			dat[i] = (byte) (i * 31);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = new BlowfishEncryptionStream(bout, key);
		out.flush();
		out.write(dat, 0, 1);
		out.write(dat[1]);
		out.write(dat, 2, 2998);
		assertFalse(Arrays.equals(dat, Arrays.copyOfRange(bout.toByteArray(), 8, 3008)));
		InputStream in = new BlowfishDecryptionStream(new ByteArrayInputStream(bout.toByteArray()), key);
		byte back[] = new byte[3000];
		back[0] = (byte) in.read();
		new DataInputStream(in).readFully(back, 1, 2999);
		assertArrayEquals(dat, back);
		assertFalse(in.read() != -1);
	}
}
