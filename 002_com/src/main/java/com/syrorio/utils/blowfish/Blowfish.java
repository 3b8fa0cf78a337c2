package com.syrorio.utils.blowfish;

import com.syrorio.utils.crc.CRC32;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Blowfish on the JDK's cipher. Formats (decryption returns exactly the bytes encrypted):
 * <ul>
 * <li>secure: 8 byte random IV, then CBC with PKCS#5 padding of the data; with check, the data's
 * CRC-32 (crc.CRC32) is encrypted after it and verified on decryption.</li>
 * <li>old: ECB with PKCS#5 padding, no IV.</li>
 * </ul>
 * Keys of 4 to 56 bytes are used as they are; other lengths are hashed with SHA-256 first. A
 * String key is taken as its UTF-8 bytes. Wrong keys or damaged data give an
 * IllegalArgumentException.
 */
public class Blowfish
{
	static final int BLOCK = 8;
	static SecureRandom rand = new SecureRandom();

	SecretKeySpec key;
	Cipher cbc;
	Cipher ecb;

	public Blowfish()
	{
	}

	public void init(String k)
	{
		init(k.getBytes(StandardCharsets.UTF_8));
	}

	public synchronized void init(byte k[])
	{
		try
		{
			key = makeKey(k);
			cbc = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
			ecb = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalStateException("Blowfish not available: " + x);
		}
	}

	public synchronized byte[] encryptSecure(byte d[], int off, int len, boolean check)
	{
		try
		{
			byte iv[] = new byte[BLOCK];
			rand.nextBytes(iv);
			cbc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			byte crc[] = check ? crc(d, off, len) : new byte[0];
			byte out[] = new byte[BLOCK + cbc.getOutputSize(len + crc.length)];
			System.arraycopy(iv, 0, out, 0, BLOCK);
			int n = cbc.update(d, off, len, out, BLOCK);
			cbc.doFinal(crc, 0, crc.length, out, BLOCK + n);
			return out;
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalArgumentException("Blowfish encryption failed: " + x);
		}
	}

	public synchronized byte[] decryptSecure(byte d[], int off, boolean check)
	{
		byte out[];
		try
		{
			cbc.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(d, off, BLOCK));
			out = cbc.doFinal(d, off + BLOCK, d.length - off - BLOCK);
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalArgumentException("Blowfish decryption failed (wrong key?): " + x);
		}
		if (!check)
		{
			return out;
		}
		int len = out.length - 4;
		if (len < 0 || !ByteBuffer.wrap(crc(out, 0, len)).equals(ByteBuffer.wrap(out, len, 4)))
		{
			throw new IllegalArgumentException("Blowfish decryption failed: check sum differs (wrong key?)");
		}
		byte dat[] = new byte[len];
		System.arraycopy(out, 0, dat, 0, len);
		return dat;
	}

	public synchronized byte[] encryptOld(byte d[], int off, int len)
	{
		try
		{
			ecb.init(Cipher.ENCRYPT_MODE, key);
			return ecb.doFinal(d, off, len);
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalArgumentException("Blowfish encryption failed: " + x);
		}
	}

	public synchronized byte[] decryptOld(byte d[], int off)
	{
		try
		{
			ecb.init(Cipher.DECRYPT_MODE, key);
			return ecb.doFinal(d, off, d.length - off);
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalArgumentException("Blowfish decryption failed (wrong key?): " + x);
		}
	}

	static SecretKeySpec makeKey(byte k[]) throws GeneralSecurityException
	{
		if (k.length < 4 || k.length > 56)
		{
			k = MessageDigest.getInstance("SHA-256").digest(k);
		}
		return new SecretKeySpec(k, "Blowfish");
	}

	private static byte[] crc(byte d[], int off, int len)
	{
		return CRC32.getCRC(Arrays.copyOfRange(d, off, off + len));
	}
}
