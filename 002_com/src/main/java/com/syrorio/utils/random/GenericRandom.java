package com.syrorio.utils.random;

/**
 * Base of the project's generators. It is a java.util.Random, so nextInt, nextBytes and BigInteger
 * draw from nextUniformInt.
 * <p>
 * setSeed is deliberately not overridden: java.util.Random's constructor calls it before the
 * subclass fields exist, so routing it to init(long) would seed with null state.
 */
public abstract class GenericRandom extends java.util.Random
{
	public abstract void init(int s[]);

	public abstract int nextUniformInt();

	/**
	 * Seeds with a byte array, packed four bytes to an int, low byte first (the order in which
	 * nextBytes hands out an int's bytes). A short last group is zero-filled.
	 */
	public void init(byte b[])
	{
		int s[] = new int[(b.length + 3) / 4];
		for (int i = 0; i < b.length; i++)
		{
			s[i / 4] |= (b[i] & 0xFF) << ((i % 4) * 8);
		}
		init(s);
	}

	public byte[] nextBytes(int n)
	{
		byte b[] = new byte[n];
		nextBytes(b);
		return b;
	}

	protected int next(int bits)
	{
		return nextUniformInt() >>> (32 - bits);
	}
}
