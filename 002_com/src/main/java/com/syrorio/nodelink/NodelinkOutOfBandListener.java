package com.syrorio.nodelink;

/**
 * Receives the out of band data sent with NodeLink.sendOutOfBandData.
 */
public interface NodelinkOutOfBandListener
{
	public void outOfBandData(String key, byte[] data);
}
