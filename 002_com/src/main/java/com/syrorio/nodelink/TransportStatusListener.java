package com.syrorio.nodelink;

/**
 * Told by Node when sending to a remote node starts failing and when it works again.
 */
public interface TransportStatusListener
{
	public void linkDown(Throwable reason);

	public void linkOK();
}
