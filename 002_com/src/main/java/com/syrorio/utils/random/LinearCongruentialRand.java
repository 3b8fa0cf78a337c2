package com.syrorio.utils.random;

/**
 * A pseudo-random-number generator based on the Linear  
 * Congruential Generator technique.
 */


public class LinearCongruentialRand extends GenericRandom
{
	private static final int RAND_MAX = 0x7fffffff;

	//Current generator state.
	private int seed = 0;

	/**
	 * A constructor that seeds the random number generator with the default
	 * seed.
	 */
	public LinearCongruentialRand()
	{
		init();
	}

	/**
	 * A constructor that seeds the random number generator with a 32 bit 
	 * (4 byte) number.
	 */
	public LinearCongruentialRand(int s)
	{
		init(s);
	}

	/**
	 * A constructor that seeds the random number generator with a 64 bit 
	 * (8 byte) number.
	 */
	public LinearCongruentialRand(long s)
	{
		init(s);
	}

	/**
	 * A constructor that seeds the random number generator with an integer 
	 * array of any length.  
	 */
	public LinearCongruentialRand(int s[])
	{
		init(s);
	}

	/**
	 * Resets the seed to its default value.
	 */
	public void init()
	{
		seed = 0;
	}

	/**
	 * Seeds the random number generator with a 32 bit (4 byte) number.
	 */
	public void init(int s)
	{
		seed = s;
	}

	/**
	 * Seeds the random number generator with a 64 bit (8 byte) number.
	 */
	public void init(long s)
	{
		seed = 0;
		// Takes the high half plus 0x01010101 and xors it with the low half; 0L gives 0x01010101.
		seed = (int) (s >>> 32);
		seed += 0x01010101;
		seed ^= (int) (s & 0xFFFFFFFF);
	}

	/**
	 * Creates the seed by creating a "random" number based on the 
	 * addition and xor of each of the numbers in the array.
	 */
	public void init(int s[])
	{
		// An empty array leaves the seed at 0.
		seed = 0;
		for (int i = 0; i < s.length; i++)
		{
			seed ^= s[i];
			seed += 0x01010101;
		}
	}

	/**
	 * Add additional entropy to the seed by 'hiding' an additional 
	 * key in the seed.
	 */
	public void addEntropy(int s)
	{
		seed ^= s;
		nextUniformInt();
	}

	/**
	 * Add additional entropy to the seed by 'hiding' an additional 
	 * key in the seed.
	 */
	public void addEntropy(long s)
	{
		seed ^= (int) (s >>> 32);
		seed += 0x01010101;
		seed ^= (int) (s & 0xFFFFFFFF);
		nextUniformInt();
	}

	/**
	 * Add additional entropy to the seed by 'hiding' one or many 
	 * additional keys in the seed.
	 */
	public void addEntropy(int s[])
	{
		for (int i = 0; i < s.length; i++)
		{
			seed ^= s[i];
			seed += 0x01010101;
		}
		nextUniformInt();
	}

	/**
	 * Get the maximum number of bits that can be used as seeding 
	 * complexity.
	 */
	public int getMaximumSeedComplexity()
	{
		return 32;
	}

	/**
	 * Generate a random number using a linear generator.
	 */
	public int nextUniformInt()
	{
		// The product wraps at 32 bits and Java's % keeps the sign, so results lie strictly
		// between -RAND_MAX and RAND_MAX. From seed 0 the first value is 12345.
		seed = ((seed * 1103515245) + 12345) % RAND_MAX;
		return (seed);
	}

	/**
	 * Return if this generator is cryptographically secure.
	 */
	public boolean isCryptographicallySecure()
	{
		return false;
	}
}
