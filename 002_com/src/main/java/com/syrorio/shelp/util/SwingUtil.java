package com.syrorio.shelp.util;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JTextField;

public class SwingUtil
{
	/**
	 * A plain text field built when this class loads, under the look and feel active then; styles
	 * copy its border.
	 */
	public static final JTextField JTEXTFIELD_REF = new JTextField();

	/**
	 * Fixes the preferred and minimum width, keeping the preferred height.
	 */
	public static void setWidth(JComponent c, int width)
	{
		Dimension d = new Dimension(width, c.getPreferredSize().height);
		c.setPreferredSize(d);
		c.setMinimumSize(d);
	}
}
