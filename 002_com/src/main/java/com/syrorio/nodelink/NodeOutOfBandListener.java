package com.syrorio.nodelink;

/**
 * Receives the out of band entries of packets on a conversation; Node hands them to the listener
 * last given for that conversation.
 */
public interface NodeOutOfBandListener
{
	public void outOfBandData(String key, byte[] data);
}
