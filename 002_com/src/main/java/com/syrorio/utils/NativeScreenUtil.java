package com.syrorio.utils;

import java.awt.Dimension;

/**
 * Screen grabs through a native library. No native library ships with this program, so
 * getInstance() returns null and the grabber grabs with java.awt.Robot.
 */
public class NativeScreenUtil implements ScreenUtil
{
	private NativeScreenUtil()
	{
	}
	
	public static NativeScreenUtil getInstance()
	{
		return null;
	}
	
	public boolean workingOK()
	{
		return false;
	}
	
	public Dimension getScreenSize()
	{
		throw new UnsupportedOperationException("no native library");
	}
	
	public void updateGrabArea(int x, int y, int w, int h)
	{
		throw new UnsupportedOperationException("no native library");
	}
	
	public NonNativeLogicalArray fetchArray(int x, int y, int width, int height)
	{
		throw new UnsupportedOperationException("no native library");
	}
}
