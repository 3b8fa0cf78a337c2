package com.syrorio.nodelink;

/**
 * Told of packets that arrive on a conversation that has been closed.
 */
public interface OrphanPacketListener
{
	public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy);

	/**
	 * Orphan packets arriving more often than this are dropped without telling the listener.
	 */
	public long getMaxRegularityInMs();
}
