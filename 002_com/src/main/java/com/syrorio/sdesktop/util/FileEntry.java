package com.syrorio.sdesktop.util;

/**
 * One entry of a remote folder listing.
 */
public class FileEntry
{
	public String name;
	public boolean directory;
	public long size;
	public long modified;

	public FileEntry(String name, boolean directory, long size, long modified)
	{
		this.name = name;
		this.directory = directory;
		this.size = size;
		this.modified = modified;
	}

	public String toString()
	{
		return name;
	}
}
