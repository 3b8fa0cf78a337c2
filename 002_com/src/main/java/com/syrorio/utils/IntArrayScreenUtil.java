package com.syrorio.utils;

/**
 * A grab of width by height pixels held as a row-major int array.
 */
public class IntArrayScreenUtil implements ScreenUtil
{
	int width;
	int height;
	int[] pixels;
	
	public IntArrayScreenUtil(int width, int height, int[] pixels)
	{
		this.width = width;
		this.height = height;
		this.pixels = pixels;
	}
	
	/**
	 * True when the grab is empty or every pixel has one value.
	 */
	public boolean isBlank()
	{
		if (pixels.length==0) return true;
		int first = pixels[0];
		for (int i=1; i<pixels.length; i++)
			if (pixels[i]!=first) return false;
		return true;
	}
	
	public NonNativeLogicalArray fetchArray(int x, int y, int w, int h)
	{
		return new NonNativeLogicalArray(pixels, y*width+x, width, w, h);
	}
}
