package com.syrorio.utils;

import java.awt.Rectangle;

/**
 * Keeps the pixels handed on in a Java int array the size of the screen.
 */
public class NonNativeFilteringUtil implements FilteringUtil
{
	int[] screen;
	int scrW;
	int scrH;
	// the area the stored pixels are known to hold, null when nothing is stored
	Rectangle stored;
	boolean sendAll;
	int grabX;
	int grabY;
	NonNativeLogicalArray previous;
	
	public boolean workingOK()
	{
		return true;
	}
	
	public synchronized void clearScreen()
	{
		stored = null;
	}
	
	public synchronized void releaseMemory()
	{
		screen = null;
		stored = null;
		previous = null;
	}
	
	public synchronized void chunksBegin(int scrW, int scrH, int x, int y, int w, int h)
	{
		if (screen==null || scrW!=this.scrW || scrH!=this.scrH)
		{
			screen = new int[scrW*scrH];
			this.scrW = scrW;
			this.scrH = scrH;
			stored = null;
		}
		Rectangle area = new Rectangle(x, y, w, h);
		sendAll = stored==null || !stored.contains(area);
		if (sendAll)
			stored = area;
		grabX = x;
		grabY = y;
	}
	
	public boolean mustSendAllChunks()
	{
		return sendAll;
	}
	
	public synchronized LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h)
	{
		previous = new NonNativeLogicalArray(screen, (grabY+y)*scrW+grabX+x, scrW, w, h);
		return previous;
	}
	
	public synchronized void setLogicalArrayForPreviousChunk(LogicalArray chunk)
	{
		int w = Math.min(previous.width, chunk.getWidth());
		int h = Math.min(previous.height, chunk.getHeight());
		for (int y=0; y<h; y++)
		{
			int row = previous.offset+y*previous.stride;
			for (int x=0; x<w; x++)
				screen[row+x] = chunk.getXY(x, y);
		}
	}
	
	public void chunksFinished()
	{
		previous = null;
	}
}
