package com.syrorio.utils;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/**
 * The pointer position as AWT reports it.
 */
public class MousePositionUtil
{
	public boolean isAvailable()
	{
		return !GraphicsEnvironment.isHeadless();
	}
	
	/**
	 * Null when the pointer is on no screen.
	 */
	public Point getLocation()
	{
		PointerInfo info = MouseInfo.getPointerInfo();
		if (info==null) return null;
		return info.getLocation();
	}
}
