package com.syrorio.sdesktop.util;

import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.shelp.applet.TimerPanel;
import com.syrorio.shelp.util.NodeLinkStatus;

/**
 * Tells the link light and the session timer of each change of the link.
 */
public class DualNodeLinkStatus implements NodeLinkStatusListener
{
	NodeLinkStatus status;
	TimerPanel timer;

	public DualNodeLinkStatus(NodeLinkStatus status, TimerPanel timer)
	{
		this.status = status;
		this.timer = timer;
	}

	public void linkDown(Throwable reason)
	{
		status.linkDown(reason);
		timer.linkDown(reason);
	}

	public void linkOK()
	{
		status.linkOK();
		timer.linkOK();
	}

	public void linkDead(String msg)
	{
		status.linkDead(msg);
		timer.linkDead(msg);
	}
}
