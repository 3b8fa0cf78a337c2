package com.syrorio.sdesktop.client.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * A tool button that opens its menu below itself when pressed.
 */
public class ShMenuButton extends JButton implements ActionListener
{
	JPopupMenu menu = new JPopupMenu();

	public ShMenuButton(Icon icon)
	{
		super(icon);
		addActionListener(this);
	}

	public void addMenuItem(JMenuItem item)
	{
		menu.add(item);
	}

	public void actionPerformed(ActionEvent e)
	{
		menu.show(this, 0, getHeight());
	}
}
