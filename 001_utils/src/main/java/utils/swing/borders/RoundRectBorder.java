package utils.swing.borders;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.RoundRectangle2D;

import javax.swing.border.AbstractBorder;

/**
 * A rounded rectangle line of the given width; with a fill colour, the space between the line and
 * the content is filled with it.
 */
public class RoundRectBorder extends AbstractBorder
{
	private Color lineColor;
	private Color fillColor;
	private int arc;
	private int inset;
	private int width = 1;

	/**
	 * @param inset extra space between the line and the content
	 */
	public RoundRectBorder(Color lineColor, int arc, int inset)
	{
		this.lineColor = lineColor;
		this.arc = arc;
		this.inset = inset;
	}

	public void setFillColor(Color fillColor)
	{
		this.fillColor = fillColor;
	}

	public void setWidth(int width)
	{
		this.width = width;
	}

	public Insets getBorderInsets(Component c, Insets insets)
	{
		// Keeps the content clear of the rounded corners.
		int i = width + arc / 4 + inset;
		insets.set(i, i, i, i);
		return insets;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int w, int h)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Shape outline = new RoundRectangle2D.Float(x + width / 2f, y + width / 2f, w - width, h - width, arc, arc);
		if (fillColor != null)
		{
			Insets i = getBorderInsets(c);
			Area ring = new Area(outline);
			ring.subtract(new Area(new Rectangle(x + i.left, y + i.top, w - i.left - i.right, h - i.top - i.bottom)));
			g2.setColor(fillColor);
			g2.fill(ring);
		}
		g2.setColor(lineColor);
		g2.setStroke(new BasicStroke(width));
		g2.draw(outline);
		g2.dispose();
	}
}
