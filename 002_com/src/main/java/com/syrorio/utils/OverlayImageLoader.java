package com.syrorio.utils;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Adds the ability to overlay images on top of images. This class is
 * used in conjunction with ImageLoader.java
 * @see ImageLoader
 */
public class OverlayImageLoader {
	public static final int OVERLAY_ADD = 1;
	public static final int OVERLAY_ERROR = 2;
	public static final int OVERLAY_WARNING = 3;
	public static final int OVERLAY_REMOVE = 4;
	
	public static final String OVERLAY_ADD_IMG = "images/overlays/add_overlay.png";
	public static final String OVERLAY_WARNING_IMG = "images/overlays/add_warning.png";
	public static final String OVERLAY_ERROR_IMG = "images/overlays/add_error.png";
	public static final String OVERLAY_REMOVE_IMG = "images/overlays/add_remove.png";

	/**
	 * Gets an overlay icon
	 */
	private static ImageIcon getOverlay(int type) {
		// Any other type code yields null, which applyOverlay treats as no overlay.
		switch (type) {
		case OVERLAY_ADD:
			return ImageLoader.getImageIcon(OVERLAY_ADD_IMG);
		case OVERLAY_ERROR:
			return ImageLoader.getImageIcon(OVERLAY_ERROR_IMG);
		case OVERLAY_WARNING:
			return ImageLoader.getImageIcon(OVERLAY_WARNING_IMG);
		case OVERLAY_REMOVE:
			return ImageLoader.getImageIcon(OVERLAY_REMOVE_IMG);
		}
		return null;
	}

	/**
	 * Loads an image icon, given a path to that image, and applies the
	 * specified overlay icon over it.
	 * @see #getOverlay(int)
	 */
	public static Icon loadWithOverlay(String path, int overlayicon) {
		ImageIcon icon = ImageLoader.getImageIcon(path);
		return applyOverlay(icon, overlayicon);
	}

	/**
	 * Overlays the specified overlay icon over the specified icon.
	 * @see #getOverlay(int)
	 */
	public static Icon applyOverlay(Icon icon, int overlay) {
		Icon overlay_icon = getOverlay(overlay);
		//-if the overlay didn't fetch correctly, return the original icon
		if (overlay_icon == null) {
			// The icon is returned unchanged, including when it is null.
			return icon;
		}

		// Overlays do not nest. Passing an icon already built by this method throws, so apply at
		// most one overlay per icon.
		if (icon instanceof ImageLoader.OverlayedIcon || overlay_icon instanceof ImageLoader.OverlayedIcon) {
			throw new RuntimeException("Overlaying an overlayed icon is not a good idea");
		}

		return new ImageLoader.OverlayedIcon(icon, overlay_icon);
	}
}
