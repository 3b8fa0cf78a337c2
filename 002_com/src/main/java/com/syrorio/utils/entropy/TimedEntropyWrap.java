package com.syrorio.utils.entropy;

import java.security.SecureRandom;

/**
 * Wraps the platform's seed generator and mixes into every byte the jitter of a short timed
 * spin, so the seed does not rest on the platform source alone.
 */
public class TimedEntropyWrap implements EntropyGatherer
{
	SecureRandom source = new SecureRandom();

	public TimedEntropyWrap()
	{
	}

	public byte[] getBytes(int bits)
	{
		byte dat[] = source.generateSeed((bits + 7) / 8);
		for (int i = 0; i < dat.length; i++)
		{
			dat[i] ^= (byte) timedSpin();
		}
		return dat;
	}

	/**
	 * Counts how many yields fit into a few microseconds; the count varies with scheduling and
	 * load.
	 */
	private int timedSpin()
	{
		long end = System.nanoTime() + 5000;
		int n = 0;
		while (System.nanoTime() < end)
		{
			Thread.yield();
			n++;
		}
		return n ^ (int) System.nanoTime();
	}
}
