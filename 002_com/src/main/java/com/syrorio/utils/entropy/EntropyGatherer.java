package com.syrorio.utils.entropy;

/**
 * A source of seed material for the generators in com.syrorio.utils.random.
 */
public interface EntropyGatherer
{
	/**
	 * Returns at least the given number of bits of entropy, as (bits + 7) / 8 bytes.
	 */
	public byte[] getBytes(int bits);
}
