package com.syrorio.utils.random;

/**
 * A pseudo-random number generator that adds the two previous values
 * with end-around carry and returns the upper halves of the sums.
 */


public class DeGrootRand extends GenericRandom
{

	//Default first seed.
	private int seed1 = 0x5324879F;

	//Default second seed.
	private int seed2 = 0xB78D0945;

	/**
	 * A constructor that seeds the random number generator with the default
	 * seeds.
	 */
	public DeGrootRand()
	{
		init();
	}

	/**
	 * A constructor that seeds the random number generator with a 32 bit 
	 * (4 byte) number.
	 */
	public DeGrootRand(int s)
	{
		init(s);
	}

	/**
	 * A constructor that seeds the random number generator with a 64 bit 
	 * (8 byte) number.
	 */
	public DeGrootRand(long s)
	{
		init(s);
	}

	/**
	 * A constructor that seeds the random number generator with an integer 
	 * array of any length.  
	 */
	public DeGrootRand(int s[])
	{
		init(s);
	}

	/**
	 * Resets the seeds to their default values.
	 */
	public void init()
	{
		seed1 = 0x5324879F;
		seed2 = 0xB78D0945;
	}

	/**
	 * Seeds the random number generator with a 32 bit (4 byte) number:
	 * seed1 is set to the given seed, seed2 to its default value.
	 */
	public void init(int s)
	{
		seed1 = s;
		seed2 = 0xB78D0945;
	}

	/**
	 * Seeds the random number generator with a 64 bit (8 byte) number:
	 * the high 32 bits become seed1 and the low 32 bits seed2.
	 */
	public void init(long s)
	{
		seed1 = (int) (s >>> 32);
		// The int cast alone keeps the low 32 bits of s.
		seed2 = (int) (s & 0xFFFFFFFF);
	}

	/**
	 * Creates the seeds by creating a "random" number based on the 
	 * addition and xor of each of the numbers in the array.
	 */
	public void init(int s[])
	{
		seed1 = 0;
		for (int i = 0; i < s.length; i++)
		{
			seed1 ^= s[i];
			// Adding after each xor makes the result depend on order; {1} gives 0x01010102, and an
			// empty array leaves seed1 at 0.
			seed1 += 0x01010101;
		}
		seed2 = 0xB78D0945;
	}

	/**
	 * Add additional entropy to the seeds by 'hiding' an additional 
	 * key in the seeds. This is the same as adding entropy to seed1.
	 */
	public void addEntropy(int s)
	{
		seed1 ^= s;
		// One step is taken so that both seeds depend on the mixed-in value; the output is
		// discarded.
		nextUniformInt();
	}

	/**
	 * Add additional entropy to the seeds by 'hiding' an additional 
	 * key in the seeds.
	 */
	public void addEntropy(long s)
	{
		seed1 ^= (int) (s >>> 32);
		seed1 += 0x01010101;
		seed1 ^= (int) (s & 0xFFFFFFFF);
		nextUniformInt();
	}

	/**
	 * Add additional entropy to the seeds by 'hiding' one or many 
	 * additional keys in the seeds.
	 */
	public void addEntropy(int s[])
	{
		for (int i = 0; i < s.length; i++)
		{
			seed1 ^= s[i];
			seed1 += 0x01010101;
		}
		nextUniformInt();
	}

	/**
	 * Get the maximum number of bits that can be used as seeding 
	 * complexity for seed1 and seed2.
	 */
	public int getMaximumSeedComplexity()
	{
		return 32;
	}

/**
 * Internal method that advances the seeds and returns the upper
 * 16 bits of the new sum.
 */
private short genshort()
{
	int temp = seed1 + seed2;

	// Add the carry back in when the sum wrapped around.
	if (Integer.compareUnsigned(temp, seed1) < 0) temp++;
	seed2 = seed1;
	seed1 = temp;

	// The cast keeps bits 16 to 31 of the sum.
	return (short) (temp >>> 16);
}

/**
 * Using the De Groot random number generator to return a 32 bit 
 * pseudo-random number [-2^31, 2^31].
 */
public int nextUniformInt()
{
	// The low half is masked because the short would sign-extend. Otherwise 0xFFFF would become
	// 0xFFFFFFFF and overwrite the high half.
	return (genshort() << 16) | (genshort() & 0xFFFF);
}

/**
 * Return if this generator is cryptographically secure.
 */
public boolean isCryptographicallySecure()
{
	return false;
}
}
