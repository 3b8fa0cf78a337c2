package com.syrorio.utils;

/**
 * A width by height block of ARGB pixels.
 */
public interface LogicalArray
{
	public int getWidth();
	public int getHeight();
	public int getXY(int x, int y);
}
