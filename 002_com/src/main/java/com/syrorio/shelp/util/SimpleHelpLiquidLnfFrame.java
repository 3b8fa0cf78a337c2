package com.syrorio.shelp.util;

import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * A frame whose class, when it loads, sets the project's look and feel for the whole
 * UIManager, so the first such frame and everything built after it use it.
 */
public class SimpleHelpLiquidLnfFrame extends JFrame
{
	static
	{
		// On failure the look and feel already set stays.
		try
		{
			UIManager.setLookAndFeel(new SimpleHelpLiquidLnf());
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public SimpleHelpLiquidLnfFrame(String title)
	{
		super(title);
	}
}
