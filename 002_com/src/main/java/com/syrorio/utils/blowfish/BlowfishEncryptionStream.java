package com.syrorio.utils.blowfish;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Encrypts a byte stream with Blowfish in counter mode, so every byte written goes out at once
 * and no padding is needed. The stream starts with a random 8 byte IV (sent with the first write
 * or flush); BlowfishDecryptionStream reads it back. Keys as in Blowfish.init(byte[]).
 */
public class BlowfishEncryptionStream extends OutputStream
{
	OutputStream out;
	Cipher cipher;
	byte iv[];

	public BlowfishEncryptionStream(OutputStream out, byte key[])
	{
		this.out = out;
		try
		{
			cipher = Cipher.getInstance("Blowfish/CTR/NoPadding");
			iv = new byte[Blowfish.BLOCK];
			Blowfish.rand.nextBytes(iv);
			cipher.init(Cipher.ENCRYPT_MODE, Blowfish.makeKey(key), new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException x)
		{
			throw new IllegalStateException("Blowfish not available: " + x);
		}
	}

	private void sendIV() throws IOException
	{
		if (iv != null)
		{
			out.write(iv);
			iv = null;
		}
	}

	public void write(int b) throws IOException
	{
		write(new byte[] {(byte) b}, 0, 1);
	}

	public synchronized void write(byte b[], int off, int len) throws IOException
	{
		sendIV();
		if (len > 0)
		{
			out.write(cipher.update(b, off, len));
		}
	}

	public synchronized void flush() throws IOException
	{
		sendIV();
		out.flush();
	}

	public void close() throws IOException
	{
		out.close();
	}
}
