package com.syrorio.utils;

/**
 * Keeps the pixels last handed on for each chunk of the screen, so that a new grab can be compared
 * with them chunk by chunk.
 */
public interface FilteringUtil
{
	public boolean workingOK();
	
	/**
	 * Forgets what was handed on, so that the next grab sends every chunk.
	 */
	public void clearScreen();
	
	public void releaseMemory();
	
	/**
	 * Starts a pass over the grab area x, y, w, h of a screen scrW by scrH.
	 */
	public void chunksBegin(int scrW, int scrH, int x, int y, int w, int h);
	
	/**
	 * True when the stored pixels do not cover this pass, so every chunk must be sent.
	 */
	public boolean mustSendAllChunks();
	
	/**
	 * The stored pixels of a chunk; x and y are relative to the grab area.
	 */
	public LogicalArray getLogicalArrayForChunk(int x, int y, int w, int h);
	
	/**
	 * Stores the given pixels as those of the chunk last asked for.
	 */
	public void setLogicalArrayForPreviousChunk(LogicalArray chunk);
	
	public void chunksFinished();
}
