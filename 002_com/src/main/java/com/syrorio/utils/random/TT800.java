package com.syrorio.utils.random;

/**
 * TT800 pseudorandom number generator.
 */
public class TT800 extends GenericRandom
{

	public boolean isCryptographicallySecure()
	{
		return false;
	}

	/**
	 * Index of the next word of x to temper and return.
	 */
	int k;

	public TT800()
	{
		k = 0;
		init();
	}

	/**
	 * A constructor that seeds the random number generator with a 32 bit 
	 * (4 byte) number.
	 */
	public TT800(int s)
	{
		k = 0;
		init(s);
	}

	/**
	 * A constructor that seeds the random number generator with a 64 bit 
	 * (8 byte) number.
	 */
	public TT800(long s)
	{
		k = 0;
		init(s);
	}

	/**
	 * A constructor that seeds the random number generator with an integer 
	 * array of any length.  
	 */
	public TT800(int s[])
	{
		k = 0;
		init(s);
	}

	/**
	 * Resets the state to its default values.
	 */
	public void init()
	{
		resetX();
	}

	public void init(int i)
	{
		resetX();
		x = new int[1];
		x[0] = i;
		k = 0;
		M = 1;
	}

	public void init(long l)
	{
		resetX();
		x = new int[2];
		x[0] = (int) (l >>> 32);
		x[1] = (int) (l & 0xFFFFFFFF);
		k = 0;
		M = 2;
	}

	public void init(int ai[])
	{
		resetX();
		x = new int[ai.length];
		System.arraycopy(ai, 0, x, 0, ai.length);
		k = 0;
		// M is the lesser of the length and 7. An empty array leaves x empty, and nextUniformInt
		// then fails on x[0].
		if (ai.length < 7) M = ai.length;
		else
			M = 7;
	}

	public void addEntropy()
	{
		resetX();
	}

	public void addEntropy(int i)
	{
		x = new int[1];
		x[0] = i;
		k = 0;
		M = 1;
	}

	public void addEntropy(long l)
	{
		resetX();
		x = new int[2];
		x[0] = (int) (l >>> 32);
		x[1] = (int) (l & 0xFFFFFFFF);
		k = 0;
		M = 2;
	}

	public void addEntropy(int ai[])
	{
		resetX();
		x = new int[ai.length];
		System.arraycopy(ai, 0, x, 0, ai.length);
		k = 0;
		if (ai.length < 7) M = ai.length;
		else
			M = 7;
	}

	public int getMaximumSeedComplexity()
	{
		return 32;
	}

	public int nextUniformInt()
	{
		// regenerate the whole state once all words have been used
		if (k == x.length)
		{
			int kk;
			// Words below x.length - M pair with the word M places ahead, and the rest wrap to the
			// start. With 25 words and M = 7, x[18] uses the already renewed x[0].
			for (kk = 0; kk < x.length - M; kk++)
				x[kk] = x[kk + M] ^ (x[kk] >>> 1) ^ mag01[x[kk] & 1];
			for (; kk < x.length; kk++)
				x[kk] = x[kk + (M - x.length)] ^ (x[kk] >>> 1) ^ mag01[x[kk] & 1];
			k = 0;
		}

		/* temper the output */
		int y = x[k];
		// Tempering changes only the returned value, not the stored state.
		y ^= (y << 7) & 0x2b5b2500;
		y ^= (y << 15) & 0xdb8b0000;
		y &= 0xffffffff;
		y ^= (y >>> 16);
		k++;
		return y;
	}

	private int M = 7;
	private static int mag01[] =
	{ 0, -1900031960 };

	private int x[] =
	{ -1779282517, 191386133, -412300569, -1354841543, 1902095651, 614830253, 1776596463, -1085972159, -1766057093, -1480722395, -1042385481,
	        -2007455287, 766015123, -1235748387, -2323809, -2128487823, -1954398517, -2007169547, 1310772551, 1520096729, 1361841155, -360350515,
	        1287770895, -2003720031, -1497912613 };

	private void resetX()
	{
		k = 0;
		M = 7;
		x = new int[]
		{ -1779282517, 191386133, -412300569, -1354841543, 1902095651, 614830253, 1776596463, -1085972159, -1766057093, -1480722395, -1042385481,
		        -2007455287, 766015123, -1235748387, -2323809, -2128487823, -1954398517, -2007169547, 1310772551, 1520096729, 1361841155, -360350515,
		        1287770895, -2003720031, -1497912613 };
	}

	public static void main(String args[])
	{
		TT800 rand = new TT800();
		for (int j = 0; j < 50; j++)
		{
			System.out.print((new StringBuffer()).append(" ").append(rand.nextUniformInt()).toString());
			// Prints eight values per line.
			if (j % 8 == 7) System.out.println("");
		}

		System.out.println("");
		System.out.println(0x100);
	}
}
