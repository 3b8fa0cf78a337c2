package com.syrorio.shelp.util;

import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * A text field whose preferred width stays the same whatever its text, so a layout does not
 * grow or shrink as the text changes.
 */
public class JFixedWidthTextField extends JTextField
{
	public static final int WIDTH = 200;

	public JFixedWidthTextField(String text)
	{
		super(text);
	}

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.width = WIDTH;
		return d;
	}
}
