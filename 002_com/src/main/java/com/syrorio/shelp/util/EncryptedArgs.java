package com.syrorio.shelp.util;

import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Keeps an argument list (it may hold passwords) encrypted on disk under an id, so a shortcut
 * command line carries only "ENCARGS_" and the id.
 * <p>
 * The list, as EncodedArgs writes it, is encrypted with Blowfish under a random key of this user
 * and stored as &lt;id&gt;.args; key and lists live in .remote-support/args in the user's home
 * directory, readable by the owner only. An id is letters, digits, '-' and '_'.
 */
public class EncryptedArgs
{
	static final String PREFIX = "ENCARGS_";

	public static String encryptArgs(String id, String[] args) throws IOException
	{
		if (!isId(id))
		{
			throw new IllegalArgumentException("Bad argument list id " + id);
		}
		byte[] plain = EncodedArgs.encodeArgs(args).getBytes(StandardCharsets.UTF_8);
		Blowfish bf = new Blowfish();
		bf.init(key());
		writePrivate(new File(dir(), id + ".args"), bf.encryptSecure(plain, 0, plain.length, true));
		return PREFIX + id;
	}

	public static boolean isEncryptedArgs(String arg)
	{
		return arg != null && arg.startsWith(PREFIX) && isId(arg.substring(PREFIX.length()));
	}

	/**
	 * Returns the list stored for an argument made by encryptArgs; the stored copy is deleted
	 * when remove is set, and kept for the next launch otherwise.
	 */
	public static String[] decryptArgs(String arg, boolean remove) throws IOException
	{
		if (!isEncryptedArgs(arg))
		{
			throw new IllegalArgumentException("Not an encrypted argument list");
		}
		File f = new File(dir(), arg.substring(PREFIX.length()) + ".args");
		Blowfish bf = new Blowfish();
		bf.init(key());
		String[] args;
		try
		{
			byte[] plain = bf.decryptSecure(readAll(f), 0, true);
			args = EncodedArgs.unencodeArgs(new String(plain, StandardCharsets.UTF_8), false);
		}
		catch (RuntimeException e)
		{
			IOException x = new IOException("Unreadable argument list " + f);
			x.initCause(e);
			throw x;
		}
		if (remove)
		{
			f.delete();
		}
		return args;
	}

	private static boolean isId(String id)
	{
		if (id == null || id.length() == 0)
		{
			return false;
		}
		for (int i = 0; i < id.length(); i++)
		{
			char c = id.charAt(i);
			if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_'))
			{
				return false;
			}
		}
		return true;
	}

	private static File dir()
	{
		return new File(new File(System.getProperty("user.home"), ".remote-support"), "args");
	}

	private static synchronized byte[] key() throws IOException
	{
		File f = new File(dir(), "key");
		if (!f.exists())
		{
			writePrivate(f, SecurityUtil.generateSymmetricKey());
		}
		return readAll(f);
	}

	private static void writePrivate(File f, byte[] data) throws IOException
	{
		File d = f.getParentFile();
		if (!d.isDirectory() && !d.mkdirs())
		{
			throw new IOException("Cannot create " + d);
		}
		d.setReadable(false, false);
		d.setReadable(true, true);
		d.setExecutable(false, false);
		d.setExecutable(true, true);
		OutputStream out = new FileOutputStream(f);
		try
		{
			f.setReadable(false, false);
			f.setReadable(true, true);
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}

	private static byte[] readAll(File f) throws IOException
	{
		InputStream in = new FileInputStream(f);
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}
}
