package com.syrorio.utils;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;

import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads images from the classpath by their path, e.g. "images/16/general/cross.png".
 * A missing image is reported on stderr and yields null.
 */
public class ImageLoader
{
	public static ImageIcon getImageIcon(String path)
	{
		URL url = ImageLoader.class.getClassLoader().getResource(path);
		if (url == null)
		{
			System.err.println("Image not found on the classpath: " + path);
			return null;
		}
		return new ImageIcon(url);
	}

	/**
	 * The image greyed out, as for a disabled control.
	 */
	public static ImageIcon getImageIconDisabled(String path)
	{
		ImageIcon icon = getImageIcon(path);
		if (icon == null)
		{
			return null;
		}
		return new ImageIcon(GrayFilter.createDisabledImage(icon.getImage()));
	}

	public static Image getImage(String path)
	{
		ImageIcon icon = getImageIcon(path);
		return icon == null ? null : icon.getImage();
	}

	/**
	 * An icon with a second one painted over its lower right corner; it has the size of the base.
	 */
	public static class OverlayedIcon implements Icon
	{
		private Icon base;
		private Icon overlay;

		public OverlayedIcon(Icon base, Icon overlay)
		{
			this.base = base;
			this.overlay = overlay;
		}

		public void paintIcon(Component c, Graphics g, int x, int y)
		{
			base.paintIcon(c, g, x, y);
			overlay.paintIcon(c, g, x + base.getIconWidth() - overlay.getIconWidth(), y + base.getIconHeight() - overlay.getIconHeight());
		}

		public int getIconWidth()
		{
			return base.getIconWidth();
		}

		public int getIconHeight()
		{
			return base.getIconHeight();
		}
	}
}
