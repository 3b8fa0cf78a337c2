package com.syrorio.shelp.util;

import java.awt.Font;

import javax.swing.JComponent;

public class RelativeFont
{
	/**
	 * Makes the component's font delta points larger (smaller when negative), and bold when asked.
	 */
	public static void setRelativeFontSize(JComponent c, int delta, boolean bold)
	{
		Font f = c.getFont();
		int style = bold ? (f.getStyle() | Font.BOLD) : f.getStyle();
		c.setFont(f.deriveFont(style, f.getSize2D() + delta));
	}
}
