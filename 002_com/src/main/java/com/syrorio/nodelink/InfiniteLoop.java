package com.syrorio.nodelink;

/**
 * Guard against loops that spin without ever blocking. Each loop owns an instance and calls LOOP
 * once per pass; a loop making more than MAX_PER_SECOND passes within one second is taken to be
 * spinning, PREVENTED is set and the loop is slowed down with a short sleep.
 */
public class InfiniteLoop
{
	/** Turns on debugging output in the stream classes */
	public static boolean BROKEN = false;
	/** Set once any loop has been caught spinning */
	public static boolean PREVENTED = false;

	private static final int MAX_PER_SECOND = 2000000;

	private long windowStart = System.currentTimeMillis();
	private int count = 0;

	public void LOOP()
	{
		count++;
		if (count < MAX_PER_SECOND)
		{
			return;
		}
		long now = System.currentTimeMillis();
		if (now - windowStart < 1000)
		{
			PREVENTED = true;
			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
			now = System.currentTimeMillis();
		}
		windowStart = now;
		count = 0;
	}
}
