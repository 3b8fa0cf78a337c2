/*
 * Stand-in for com.birosoft.liquid.skin.Skin of the Liquid look and feel (liquidlnf.jar), which no
 * package registry serves. Only the members the utils.swing.customlaf classes use.
 */
package com.birosoft.liquid.skin;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;

/**
 * A horizontal strip of nrImages equal frames, drawn stretched with fixed corners (ul = upper left,
 * lr = lower right margins). An image too small to hold its frames, such as the 1x1 placeholders,
 * is painted as a plain gradient frame of the same state instead.
 */
public class Skin
{
	/** Frame size of a skin painted plainly. */
	private static final int PLAIN_SIZE = 13;

	/** Top and bottom gradient colours for normal, rollover, pressed and disabled; then selected. */
	private static final Color[] TOPS = { new Color(255, 255, 255), new Color(250, 252, 255), new Color(176, 194, 220), new Color(246, 246, 246), new Color(130, 178, 236) };
	private static final Color[] BOTTOMS = { new Color(210, 218, 230), new Color(184, 210, 240), new Color(222, 230, 242), new Color(228, 228, 228), new Color(56, 116, 200) };

	private Image image;
	private int nrImages, ulX, ulY, lrX, lrY, hsize, vsize;
	private boolean plain;

	public Skin(String fileName, int nrImages, int roundedSize)
	{
		this(fileName, nrImages, roundedSize, roundedSize, roundedSize, roundedSize);
	}

	public Skin(String fileName, int nrImages, int ulX, int ulY, int lrX, int lrY)
	{
		this.nrImages = nrImages;
		this.ulX = ulX;
		this.ulY = ulY;
		this.lrX = lrX;
		this.lrY = lrY;
		image = SkinImageCache.getInstance().getAutomaticImage(fileName);
		if (image != null)
		{
			hsize = image.getWidth(null) / nrImages;
			vsize = image.getHeight(null);
		}
		plain = hsize < 2 || vsize < 2;
		if (plain)
		{
			hsize = PLAIN_SIZE;
			vsize = PLAIN_SIZE;
		}
	}

	public int getHsize()
	{
		return hsize;
	}

	public int getVsize()
	{
		return vsize;
	}

	public void draw(Graphics g, int index, int width, int height)
	{
		draw(g, index, 0, 0, width, height);
	}

	public void draw(Graphics g, int index, int x, int y, int width, int height)
	{
		if (plain)
		{
			drawPlain(g, index, x, y, width, height);
			return;
		}
		int sx = index * hsize;
		int[] sxs = { 0, ulX, hsize - lrX, hsize };
		int[] sys = { 0, ulY, vsize - lrY, vsize };
		int[] dxs = { x, x + ulX, x + width - lrX, x + width };
		int[] dys = { y, y + ulY, y + height - lrY, y + height };
		for (int i = 0; i < 3; i++)
		{
			for (int j = 0; j < 3; j++)
			{
				g.drawImage(image, dxs[i], dys[j], dxs[i + 1], dys[j + 1], sx + sxs[i], sys[j], sx + sxs[i + 1], sys[j + 1], null);
			}
		}
	}

	private void drawPlain(Graphics g, int index, int x, int y, int width, int height)
	{
		// Two-frame skins are enabled/disabled; others run normal, rollover, pressed, disabled,
		// then the same four selected.
		int state = nrImages == 2 ? index * 3 : index % 4;
		boolean selected = nrImages > 4 && index >= 4 && state != 3;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int arc = 2 * Math.max(3, Math.min(ulX, lrX));
		g2.setPaint(new GradientPaint(0, y, TOPS[selected ? 4 : state], 0, y + height, BOTTOMS[selected ? 4 : state]));
		g2.fillRoundRect(x, y, width - 1, height - 1, arc, arc);
		g2.setColor(state == 3 ? new Color(170, 170, 170) : new Color(110, 122, 145));
		g2.drawRoundRect(x, y, width - 1, height - 1, arc, arc);
		g2.dispose();
	}
}
