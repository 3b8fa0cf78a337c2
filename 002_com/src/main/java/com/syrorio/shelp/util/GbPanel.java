package com.syrorio.shelp.util;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JPanel;

/**
 * A panel laid out by GridBagLayout, one call a cell.
 */
public class GbPanel extends JPanel
{
	private Insets insets;

	public GbPanel()
	{
		this(new Insets(0, 0, 0, 0));
	}

	public GbPanel(Insets defaultCellInsets)
	{
		super(new GridBagLayout());
		insets = defaultCellInsets;
	}

	public Insets getGbPanelInsets()
	{
		return insets;
	}

	public void add(Component c, int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill)
	{
		add(c, gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, insets);
	}

	public void add(Component c, int gridx, int gridy, int gridwidth, int gridheight, double weightx, double weighty, int anchor, int fill, Insets cellInsets)
	{
		add(c, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor, fill, cellInsets, 0, 0));
	}
}
