package com.syrorio.utils.blowfish;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Reads what BlowfishEncryptionStream wrote with the same key: the IV first, then the data.
 */
public class BlowfishDecryptionStream extends InputStream
{
	InputStream in;
	byte key[];
	Cipher cipher;

	public BlowfishDecryptionStream(InputStream in, byte key[])
	{
		this.in = in;
		this.key = key;
	}

	/**
	 * Reads the IV on first use; false when the stream ended before it.
	 */
	private boolean start() throws IOException
	{
		if (cipher != null)
		{
			return true;
		}
		byte iv[] = new byte[Blowfish.BLOCK];
		int n = 0;
		while (n < iv.length)
		{
			int r = in.read(iv, n, iv.length - n);
			if (r < 0)
			{
				if (n == 0)
				{
					return false;
				}
				throw new EOFException("Blowfish stream ended inside its IV");
			}
			n += r;
		}
		try
		{
			cipher = Cipher.getInstance("Blowfish/CTR/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, Blowfish.makeKey(key), new IvParameterSpec(iv));
		}
		catch (GeneralSecurityException x)
		{
			throw new IOException("Blowfish not available: " + x);
		}
		return true;
	}

	public int read() throws IOException
	{
		byte b[] = new byte[1];
		int n = read(b, 0, 1);
		return n < 0 ? -1 : b[0] & 0xFF;
	}

	public synchronized int read(byte b[], int off, int len) throws IOException
	{
		if (len == 0)
		{
			return 0;
		}
		if (!start())
		{
			return -1;
		}
		int n = in.read(b, off, len);
		if (n > 0)
		{
			try
			{
				cipher.update(b, off, n, b, off);
			}
			catch (GeneralSecurityException x)
			{
				throw new IOException("Blowfish decryption failed: " + x);
			}
		}
		return n;
	}

	public int available() throws IOException
	{
		return cipher == null ? 0 : in.available();
	}

	public void close() throws IOException
	{
		in.close();
	}
}
