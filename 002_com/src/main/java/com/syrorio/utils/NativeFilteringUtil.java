package com.syrorio.utils;

/**
 * Chunk filtering in a native library. No native library ships with this program: no native
 * array is allocated and getInstance returns null, so the grabber uses NonNativeFilteringUtil.
 */
public class NativeFilteringUtil
{
	private NativeFilteringUtil()
	{
	}
	
	/**
	 * Returns -1: no native array is allocated.
	 */
	public static int WARNING_NEW_NATIVE_ARRAY()
	{
		return -1;
	}
	
	public static FilteringUtil getInstance(int id)
	{
		return null;
	}
}
