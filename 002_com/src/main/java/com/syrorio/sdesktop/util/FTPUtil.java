package com.syrorio.sdesktop.util;

/**
 * Lets file transfers give way to the screen while it streams continuously.
 */
public class FTPUtil
{
	static volatile boolean slow = false;

	public static void SLOW_DOWN_FOREVER()
	{
		slow = true;
	}

	public static void SPEED_UP_FOREVER()
	{
		slow = false;
	}

	public static boolean isSlowedDown()
	{
		return slow;
	}
}
