package com.syrorio.utils;

/**
 * A block of pixels held in a Java int array: row-major, starting at offset, stride ints per row.
 * The array is not copied, so the block is a view onto it.
 */
public class NonNativeLogicalArray implements LogicalArray
{
	int[] data;
	int offset;
	int stride;
	int width;
	int height;
	
	public NonNativeLogicalArray(int[] data, int offset, int stride, int width, int height)
	{
		this.data = data;
		this.offset = offset;
		this.stride = stride;
		this.width = width;
		this.height = height;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	public int getXY(int x, int y)
	{
		if (x<0 || y<0 || x>=width || y>=height)
			throw new ArrayIndexOutOfBoundsException("("+x+","+y+") outside "+width+"x"+height);
		return data[offset+y*stride+x];
	}
}
