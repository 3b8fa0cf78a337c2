package com.syrorio.nodelink;

/**
 * Carries Node packets to remote nodes and hands incoming ones to Node.processPacket.
 */
public interface Transport
{
	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception;

	public void ensureAcceptingOn(Endpoint e) throws Exception;
}
