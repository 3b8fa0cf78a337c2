/*
 * Stand-in for com.birosoft.liquid.skin.SkinImageCache of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. Only the members the utils.swing.customlaf classes use; the
 * private fields instance and map are reached by name through reflection (SHImageCache).
 */
package com.birosoft.liquid.skin;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

public class SkinImageCache
{
	private static SkinImageCache instance = new SkinImageCache();

	private Map map = new HashMap();

	protected SkinImageCache()
	{
	}

	public static SkinImageCache getInstance()
	{
		return instance;
	}

	/**
	 * The cached image of that name, loaded on first use; null when it cannot be loaded.
	 */
	public Image getAutomaticImage(String fileName)
	{
		Image img = (Image) map.get(fileName);
		if (img == null)
		{
			try
			{
				img = SecretLoader.loadImage(fileName);
				map.put(fileName, img);
			}
			catch (Exception e)
			{
				System.err.println("Skin image not loaded: " + e);
			}
		}
		return img;
	}
}
