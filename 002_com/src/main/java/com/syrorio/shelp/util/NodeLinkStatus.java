package com.syrorio.shelp.util;

import com.syrorio.nodelink.ui.NodeLinkStatusLabel;

import java.util.ResourceBundle;

/**
 * The link light with its status text beside it, or the light alone (the text is then its
 * tooltip only).
 */
public class NodeLinkStatus extends NodeLinkStatusLabel
{
	public NodeLinkStatus(ResourceBundle bundle)
	{
		super(bundle);
	}

	public void showText(boolean show)
	{
		label.setVisible(show);
	}
}
