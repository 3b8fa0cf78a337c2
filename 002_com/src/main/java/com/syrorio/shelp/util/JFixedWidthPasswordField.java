package com.syrorio.shelp.util;

import java.awt.Dimension;

import javax.swing.JPasswordField;

/**
 * A password field with the fixed preferred width of JFixedWidthTextField.
 */
public class JFixedWidthPasswordField extends JPasswordField
{
	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		d.width = JFixedWidthTextField.WIDTH;
		return d;
	}
}
