package com.syrorio.utils.random;

/**
 * Bob Jenkins' ISAAC generator (public domain algorithm), 256 words of state. Seeding and output
 * follow the reference: the seed fills the result array (missing words are zero), the state is
 * initialised with it and one batch is generated; values are then handed out from the end of
 * each batch to its start.
 */
public class ISAAC extends GenericRandom
{
	private static final int SIZE = 256;

	private int rsl[] = new int[SIZE];
	private int mem[] = new int[SIZE];
	private int a, b, c;
	private int count;

	public ISAAC()
	{
		init();
	}

	public void init()
	{
		init(new int[0]);
	}

	/**
	 * Words beyond the 256th are xored into the seed from its start again.
	 */
	public void init(int s[])
	{
		rsl = new int[SIZE];
		for (int i = 0; i < s.length; i++)
		{
			rsl[i % SIZE] ^= s[i];
		}
		a = 0;
		b = 0;
		c = 0;
		randinit();
	}

	public int nextUniformInt()
	{
		if (count == 0)
		{
			isaac();
			count = SIZE;
		}
		return rsl[--count];
	}

	private void isaac()
	{
		int x, y;
		c++;
		b += c;
		for (int i = 0; i < SIZE; i++)
		{
			x = mem[i];
			switch (i & 3)
			{
				case 0:
					a ^= a << 13;
					break;
				case 1:
					a ^= a >>> 6;
					break;
				case 2:
					a ^= a << 2;
					break;
				default:
					a ^= a >>> 16;
			}
			a += mem[(i + SIZE / 2) & (SIZE - 1)];
			mem[i] = y = mem[(x >>> 2) & (SIZE - 1)] + a + b;
			rsl[i] = b = mem[(y >>> 10) & (SIZE - 1)] + x;
		}
	}

	private void randinit()
	{
		int s[] = new int[8];
		for (int i = 0; i < 8; i++)
		{
			s[i] = 0x9e3779b9;
		}
		for (int i = 0; i < 4; i++)
		{
			mix(s);
		}
		// two passes, as in the reference: the first over the seed, the second over the memory
		for (int pass = 0; pass < 2; pass++)
		{
			int src[] = pass == 0 ? rsl : mem;
			for (int i = 0; i < SIZE; i += 8)
			{
				for (int j = 0; j < 8; j++)
				{
					s[j] += src[i + j];
				}
				mix(s);
				System.arraycopy(s, 0, mem, i, 8);
			}
		}
		isaac();
		count = SIZE;
	}

	private static void mix(int s[])
	{
		s[0] ^= s[1] << 11;
		s[3] += s[0];
		s[1] += s[2];
		s[1] ^= s[2] >>> 2;
		s[4] += s[1];
		s[2] += s[3];
		s[2] ^= s[3] << 8;
		s[5] += s[2];
		s[3] += s[4];
		s[3] ^= s[4] >>> 16;
		s[6] += s[3];
		s[4] += s[5];
		s[4] ^= s[5] << 10;
		s[7] += s[4];
		s[5] += s[6];
		s[5] ^= s[6] >>> 4;
		s[0] += s[5];
		s[6] += s[7];
		s[6] ^= s[7] << 8;
		s[1] += s[6];
		s[7] += s[0];
		s[7] ^= s[0] >>> 9;
		s[2] += s[7];
		s[0] += s[1];
	}
}
