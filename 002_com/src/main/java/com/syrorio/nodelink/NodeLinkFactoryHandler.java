package com.syrorio.nodelink;

public interface NodeLinkFactoryHandler
{
	/**
	 * Called on a thread of its own for each link a NodeLinkFactoryServer accepts.
	 */
	public void nodeLinkConnected(NodeLink nl);
}
