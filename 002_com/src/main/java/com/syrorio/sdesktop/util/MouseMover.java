package com.syrorio.sdesktop.util;

import com.syrorio.utils.StreamPiper;
import com.syrorio.utils.StreamUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;

/**
 * Does the file reads and writes of a window that may not be able to do them itself. Once an
 * instance has been made (getInstance), callers send their file access through it. On the
 * systems this program runs on the window's own process has the access it needs, so
 * mouseMoverRequired() is false and an instance, if made, does the work in this process.
 */
public class MouseMover
{
	private static MouseMover instance = null;

	/** Files open for writing, by path, until closeFile */
	private HashMap open = new HashMap();

	public static boolean mouseMoverRequired()
	{
		return false;
	}

	/**
	 * The one mover, made on the first call. The native folder and class path are those a mover
	 * run as its own process would need; one in this process needs neither.
	 */
	public static synchronized MouseMover getInstance(String nativeFolder, String[] classPath, boolean startNow)
	{
		if (instance == null)
		{
			instance = new MouseMover();
		}
		return instance;
	}

	/** The mover made by getInstance, or null when there is none. */
	public static synchronized MouseMover getStaticMouseMover()
	{
		return instance;
	}

	/**
	 * Writes data at offset into the file, opening it first if needed. A write at offset 0
	 * starts the file again, so it ends up holding exactly what is written from there on.
	 */
	public synchronized void writeFilePart(String path, long offset, byte[] data) throws IOException
	{
		RandomAccessFile f = (RandomAccessFile) open.get(path);
		if (f == null)
		{
			f = new RandomAccessFile(path, "rw");
			open.put(path, f);
		}
		if (offset == 0)
		{
			f.setLength(0);
		}
		f.seek(offset);
		f.write(data);
	}

	public synchronized void closeFile(String path) throws IOException
	{
		RandomAccessFile f = (RandomAccessFile) open.remove(path);
		if (f != null)
		{
			f.close();
		}
	}

	public byte[] readFile(String path) throws IOException
	{
		InputStream in = new FileInputStream(path);
		try
		{
			return StreamUtils.readAll(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * Copies everything in the source folder into the target folder, subfolders included. A file
	 * that cannot be copied is reported and skipped.
	 */
	public static void copyContentsTo(File source, File target)
	{
		target.mkdirs();
		String[] names = source.list();
		for (int i = 0; names != null && i < names.length; i++)
		{
			File from = new File(source, names[i]);
			File to = new File(target, names[i]);
			if (from.isDirectory())
			{
				copyContentsTo(from, to);
				continue;
			}
			try
			{
				InputStream in = new FileInputStream(from);
				OutputStream out = new FileOutputStream(to);
				StreamPiper.pipe(in, out);
				in.close();
				out.close();
				if (from.canExecute())
				{
					to.setExecutable(true);
				}
			}
			catch (IOException e)
			{
				System.out.println("Unable to copy " + from + " to " + to + " - " + e);
			}
		}
	}
}
