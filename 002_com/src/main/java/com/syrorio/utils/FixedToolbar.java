package com.syrorio.utils;

import javax.swing.JToolBar;

/**
 * A toolbar that stays where it is laid out: it cannot be dragged off and floated. With rollover
 * on, its buttons draw their borders only while the mouse is over them.
 */
public class FixedToolbar extends JToolBar
{
	public FixedToolbar(int orientation, boolean rollover)
	{
		super(orientation);
		setFloatable(false);
		setRollover(rollover);
	}
}
