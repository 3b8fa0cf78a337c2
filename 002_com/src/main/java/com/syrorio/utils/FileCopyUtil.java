package com.syrorio.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Copies files between directories.
 */
public class FileCopyUtil
{
	/** Copies fromDir/name to toDir/name, replacing it, with its attributes (so a program stays runnable) */
	public static void copyFile(String name, File fromDir, File toDir) throws IOException
	{
		Files.copy(new File(fromDir, name).toPath(), new File(toDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}
}
