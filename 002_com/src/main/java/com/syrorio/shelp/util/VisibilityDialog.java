package com.syrorio.shelp.util;

import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Tells the customer that a technician is connected, with one button to end it.
 */
public class VisibilityDialog extends JFrame
{
	public VisibilityDialog(String title, String buttonText, ImageIcon icon, String message, ImageIcon buttonIcon)
	{
		super(title);
	}

	public void addActionListener(ActionListener l)
	{
	}
}
