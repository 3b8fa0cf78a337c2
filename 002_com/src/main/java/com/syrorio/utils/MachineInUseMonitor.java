package com.syrorio.utils;

import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;

/**
 * Tells whether someone is using this machine: the mouse pointer has moved within the last
 * inUseMs milliseconds. Each call compares the pointer with where it was at the previous call, so
 * a move counts from the call that sees it. Without a screen to read the pointer from (headless,
 * or no access to the user's display) it is not available.
 */
public class MachineInUseMonitor
{
	private int inUseMs;
	private Point lastPosition = null;
	private long lastActivity = 0;

	public MachineInUseMonitor(int inUseMs)
	{
		this.inUseMs = inUseMs;
	}

	public boolean isAvailable()
	{
		return getPointer() != null;
	}

	public synchronized boolean isInUse()
	{
		Point p = getPointer();
		if (p == null)
		{
			return false;
		}
		if (lastPosition != null && !lastPosition.equals(p))
		{
			lastActivity = System.currentTimeMillis();
		}
		lastPosition = p;
		return System.currentTimeMillis() - lastActivity < inUseMs;
	}

	private static Point getPointer()
	{
		try
		{
			if (GraphicsEnvironment.isHeadless())
			{
				return null;
			}
			PointerInfo info = MouseInfo.getPointerInfo();
			return info == null ? null : info.getLocation();
		}
		catch (Throwable t)
		{
			return null;
		}
	}
}
