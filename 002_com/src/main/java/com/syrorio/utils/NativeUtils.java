package com.syrorio.utils;

/**
 * Pointer and caret positions read through a native library. No native library ships with this
 * program, so getInstance() returns null and callers use their Java path.
 */
public class NativeUtils
{
	private NativeUtils()
	{
	}
	
	public static NativeUtils getInstance()
	{
		return null;
	}
	
	public int getPointerX()
	{
		throw new UnsupportedOperationException("no native library");
	}
	
	public int getPointerY()
	{
		throw new UnsupportedOperationException("no native library");
	}
	
	public int getCaretX()
	{
		throw new UnsupportedOperationException("no native library");
	}
	
	public int getCaretY()
	{
		throw new UnsupportedOperationException("no native library");
	}
}
