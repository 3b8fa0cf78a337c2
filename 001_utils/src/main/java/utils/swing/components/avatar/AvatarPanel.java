package utils.swing.components.avatar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A person's picture at a fixed size, scaled to fit inside the border and centred, keeping its
 * proportions.
 */
public class AvatarPanel extends JComponent
{
	private Image avatar;
	private Color background;

	/** background is filled behind the picture (null: none); toolTip may be null */
	public AvatarPanel(int width, int height, Image avatar, Color background, String toolTip)
	{
		this.avatar = avatar;
		this.background = background;
		setToolTipText(toolTip);
		Dimension size = new Dimension(width, height);
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

	public void setAvatarImage(Image avatar)
	{
		this.avatar = avatar;
		repaint();
	}

	protected void paintComponent(Graphics g)
	{
		Insets in = getInsets();
		int w = getWidth() - in.left - in.right;
		int h = getHeight() - in.top - in.bottom;
		if (background != null)
		{
			g.setColor(background);
			g.fillRect(in.left, in.top, w, h);
		}
		if (avatar == null)
			return;
		int iw = avatar.getWidth(this);
		int ih = avatar.getHeight(this);
		// not loaded yet: imageUpdate repaints when it is
		if (iw <= 0 || ih <= 0)
			return;
		double scale = Math.min((double) w / iw, (double) h / ih);
		int sw = (int) Math.round(iw * scale);
		int sh = (int) Math.round(ih * scale);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(avatar, in.left + (w - sw) / 2, in.top + (h - sh) / 2, sw, sh, this);
	}
}
