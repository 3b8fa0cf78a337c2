/*
 * Stand-in for com.birosoft.liquid.skin.SecretLoader of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. SHImageCache calls loadImage through reflection.
 */
package com.birosoft.liquid.skin;

import java.awt.Image;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

class SecretLoader
{
	/**
	 * Loads a skin image from the look and feel's own icons folder on the classpath.
	 */
	static Image loadImage(String fileName) throws IOException
	{
		URL url = SecretLoader.class.getResource("/com/birosoft/liquid/icons/" + fileName);
		if (url == null)
		{
			throw new FileNotFoundException("/com/birosoft/liquid/icons/" + fileName);
		}
		return ImageIO.read(url);
	}
}
