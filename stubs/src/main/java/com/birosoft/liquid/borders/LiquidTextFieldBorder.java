/*
 * Stand-in for com.birosoft.liquid.borders.LiquidTextFieldBorder of the Liquid look and feel
 * (liquidlnf.jar), which no package registry serves. Only the members the utils.swing.customlaf
 * classes use.
 */
package com.birosoft.liquid.borders;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.geom.Area;

import javax.swing.border.AbstractBorder;
import javax.swing.plaf.UIResource;

import com.birosoft.liquid.skin.Skin;

public class LiquidTextFieldBorder extends AbstractBorder implements UIResource
{
	private Skin skin;

	public LiquidTextFieldBorder()
	{
	}

	public Insets getBorderInsets(Component c)
	{
		return new Insets(3, 5, 3, 5);
	}

	/**
	 * Swing asks a border through this form; it follows getBorderInsets(Component), so a subclass
	 * need override only that.
	 */
	public Insets getBorderInsets(Component c, Insets insets)
	{
		Insets i = getBorderInsets(c);
		insets.set(i.top, i.left, i.bottom, i.right);
		return insets;
	}

	public Skin getSkin()
	{
		if (skin == null)
		{
			skin = new Skin("textbox.png", 2, 3);
		}
		return skin;
	}

	/**
	 * Draws the skin's enabled or disabled frame over the border's area only, leaving the text.
	 */
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Insets i = getBorderInsets(c);
		Area ring = new Area(new Rectangle(x, y, width, height));
		ring.subtract(new Area(new Rectangle(x + i.left, y + i.top, width - i.left - i.right, height - i.top - i.bottom)));
		Graphics2D g2 = (Graphics2D) g.create();
		g2.clip(ring);
		getSkin().draw(g2, c.isEnabled() ? 0 : 1, x, y, width, height);
		g2.dispose();
	}
}
