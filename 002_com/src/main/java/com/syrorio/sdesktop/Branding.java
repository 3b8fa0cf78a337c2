package com.syrorio.sdesktop;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.syrorio.shelp.util.CacheDirUtil;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.StreamUtils;

/**
 * The logos the windows show. A server brands them with the files branding/logo32.png (32x32,
 * window icons) and branding/logo.png (the full logo, also the splash while updating) under its
 * web root: loadBrandingFromServer fetches them into the cache directory, loadFromCacheDir reads
 * that copy. Where the server has none, the stock logos from the classpath are used.
 */
public class Branding
{
	public static final String LOGO32_FILE = "logo32.png";
	public static final String FULL_LOGO_FILE = "logo.png";

	private static ImageIcon logo32 = null;
	private static ImageIcon fullLogo = null;

	/** The full logo of the last load, the server's or else the stock one */
	public Image appletSplashLogo = null;

	/** Fetches the branding files from url (ending in "/") into the cache directory, then loads them */
	public void loadBrandingFromServer(String url)
	{
		File dir = getBrandingDir();
		String[] names = new String[] { LOGO32_FILE, FULL_LOGO_FILE };
		for (int i = 0; i < names.length; i++)
		{
			File file = new File(dir, names[i]);
			try
			{
				URLConnection connection = new URL(url + "branding/" + names[i]).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(10000);
				InputStream in = connection.getInputStream();
				byte[] data;
				try
				{
					data = StreamUtils.readAll(in);
				}
				finally
				{
					in.close();
				}
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					out.write(data);
				}
				finally
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				// Without it, a copy left from another server must not brand this one.
				file.delete();
				System.out.println("[Branding] No " + names[i] + " from " + url + " (" + e + "), using the stock one");
			}
		}
		loadFromCacheDir();
	}

	/** Loads the branding files kept in the cache directory; a missing or unreadable one means the stock logo */
	public void loadFromCacheDir()
	{
		File dir = getBrandingDir();
		logo32 = readImage(new File(dir, LOGO32_FILE));
		fullLogo = readImage(new File(dir, FULL_LOGO_FILE));
		ImageIcon splash = getFullLogo(true);
		appletSplashLogo = splash == null ? null : splash.getImage();
	}

	/** The 32x32 logo: the server's when branded is true and one was loaded, else the stock one */
	public static ImageIcon getLogo32(boolean branded)
	{
		if (branded && logo32 != null)
			return logo32;
		return ImageLoader.getImageIcon("images/logos/logo/SH_Blue_32x32.png");
	}

	/** The full logo: the server's when branded is true and one was loaded, else the stock one */
	public static ImageIcon getFullLogo(boolean branded)
	{
		if (branded && fullLogo != null)
			return fullLogo;
		return ImageLoader.getImageIcon("images/logos/logo/SH_Blue_256x256.png");
	}

	private static File getBrandingDir()
	{
		File dir = new File(CacheDirUtil.getCacheDir(), "branding");
		dir.mkdirs();
		return dir;
	}

	private static ImageIcon readImage(File file)
	{
		if (!file.isFile())
			return null;
		try
		{
			BufferedImage image = ImageIO.read(file);
			if (image == null)
			{
				System.out.println("[Branding] " + file + " is not an image, using the stock one");
				return null;
			}
			return new ImageIcon(image);
		}
		catch (IOException e)
		{
			System.out.println("[Branding] Unable to read " + file + " (" + e + "), using the stock one");
			return null;
		}
	}
}
