package com.syrorio.nodelink;

public interface NodeLinkStatusListener
{
	public void linkDown(Throwable reason);

	public void linkOK();

	/**
	 * The link is finished for good.
	 */
	public void linkDead(String msg);
}
