/*
 * Stand-in for com.birosoft.liquid.LiquidCheckBoxIcon of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. Only the members the utils.swing.customlaf classes use.
 */
package com.birosoft.liquid;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.plaf.UIResource;

import com.birosoft.liquid.skin.Skin;

public class LiquidCheckBoxIcon implements Icon, UIResource
{
	protected static Skin skin;

	public LiquidCheckBoxIcon()
	{
	}

	public Skin getSkin()
	{
		if (skin == null)
		{
			skin = new Skin("checkbox.png", 8, 0);
		}
		return skin;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		getSkin().draw(g, LiquidButtonUI.stateIndex((AbstractButton) c), x, y, getIconWidth(), getIconHeight());
	}

	public int getIconWidth()
	{
		return getSkin().getHsize();
	}

	public int getIconHeight()
	{
		return getSkin().getVsize();
	}
}
