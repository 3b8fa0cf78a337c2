package com.syrorio.sdesktop.server.controller;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;

/**
 * Maps the desktop made of every screen device onto one area whose top left corner is 0,0, and
 * grabs its pixels with a java.awt.Robot per device. Pixels on no device are 0.
 */
public class MultiScreenMapper
{
	GraphicsDevice[] devices;
	Rectangle[] bounds;
	Robot[] robots;
	Robot defaultRobot;
	// the union of the device bounds, in device coordinates
	Rectangle desktop;
	Rectangle defaultBounds;
	
	public MultiScreenMapper() throws AWTException
	{
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		if (GraphicsEnvironment.isHeadless())
			throw new AWTException("headless environment");
		devices = env.getScreenDevices();
		bounds = new Rectangle[devices.length];
		for (int i=0; i<devices.length; i++)
		{
			bounds[i] = devices[i].getDefaultConfiguration().getBounds();
			if (desktop==null) desktop = new Rectangle(bounds[i]);
			else desktop = desktop.union(bounds[i]);
		}
		defaultBounds = env.getDefaultScreenDevice().getDefaultConfiguration().getBounds();
		makeRobots();
	}
	
	private void makeRobots() throws AWTException
	{
		Robot[] r = new Robot[devices.length];
		for (int i=0; i<devices.length; i++)
			r[i] = new Robot(devices[i]);
		defaultRobot = new Robot();
		robots = r;
	}
	
	/**
	 * The pixels of r (ARGB, row-major). In alternate mode one Robot grabs the whole rectangle
	 * instead of one per device. Returns an empty array when r is empty or no Robot can be made.
	 */
	public synchronized int[] getRGBPixels(Rectangle r, boolean altMode)
	{
		if (r.width<=0 || r.height<=0)
			return new int[0];
		if (robots==null)
		{
			try
			{
				makeRobots();
			}
			catch (AWTException e)
			{
				System.out.println("[MultiScreenMapper] "+e);
				return new int[0];
			}
		}
		int[] pixels = new int[r.width*r.height];
		Rectangle real = new Rectangle(r.x+desktop.x, r.y+desktop.y, r.width, r.height);
		if (altMode)
		{
			defaultRobot.createScreenCapture(real).getRGB(0, 0, r.width, r.height, pixels, 0, r.width);
		}
		else
		{
			for (int i=0; i<robots.length; i++)
			{
				Rectangle part = real.intersection(bounds[i]);
				if (part.isEmpty())
					continue;
				robots[i].createScreenCapture(part).getRGB(0, 0, part.width, part.height, pixels, (part.y-real.y)*r.width+part.x-real.x, r.width);
			}
		}
		return pixels;
	}
	
	public Dimension getScreenSize()
	{
		return new Dimension(desktop.width, desktop.height);
	}
	
	/**
	 * The top left corner of the default screen.
	 */
	public int[] getValidCoord()
	{
		return new int[] {defaultBounds.x-desktop.x, defaultBounds.y-desktop.y};
	}
	
	public boolean isCoordValid(int x, int y)
	{
		for (int i=0; i<bounds.length; i++)
			if (bounds[i].contains(x+desktop.x, y+desktop.y))
				return true;
		return false;
	}
	
	public int translateX(int x)
	{
		return x+desktop.x;
	}
	
	public int translateY(int y)
	{
		return y+desktop.y;
	}
	
	public boolean anyNegativeCoordGraphicsDevices()
	{
		return desktop.x<0 || desktop.y<0;
	}
	
	/**
	 * Drops the Robots; the next grab makes them again.
	 */
	public synchronized void temporarilyFreeMemoryAtFutureCost()
	{
		robots = null;
		defaultRobot = null;
	}
	
	public void cleanUpForShutdown()
	{
		temporarilyFreeMemoryAtFutureCost();
	}
}
