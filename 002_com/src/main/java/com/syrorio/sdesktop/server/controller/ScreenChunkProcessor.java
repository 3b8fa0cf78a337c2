package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;

import java.io.IOException;

/**
 * Receives the chunks of a grab that changed.
 */
public interface ScreenChunkProcessor
{
	public void beginProcessingPixels(GrabSpec spec) throws IOException;
	
	/**
	 * @param device the chunk's pixels now
	 * @param previous the chunk's pixels last handed on, valid only during this call
	 * @param x the chunk's screen x
	 * @param y the chunk's screen y
	 * @param immediate true when the chunk is near the pointer or caret and should be flushed at once
	 */
	public void processPixels(GrabSpec spec, NonNativeLogicalArray device, LogicalArray previous, int x, int y, boolean immediate) throws IOException;
	
	public void endProcessingPixels(GrabSpec spec) throws IOException;
}
