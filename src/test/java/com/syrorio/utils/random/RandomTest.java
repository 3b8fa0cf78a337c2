package com.syrorio.utils.random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class RandomTest
{
	@Test
	public void isaacMatchesReferenceVector()
	{
		// zero seed: the reference prints the second and third batches in array order
		ISAAC r = new ISAAC();
		int batch[] = new int[256];
		for (int i = 0; i < 256; i++)
			r.nextUniformInt();
		for (int i = 255; i >= 0; i--)
			batch[i] = r.nextUniformInt();
		assertEquals(0xf650e4c8, batch[0]);
		assertEquals(0xe448e96d, batch[1]);
		assertEquals(0x46ca4f9a, batch[7]);
		assertEquals(0x9c411a2a, batch[46]);
		// the third batch is handed out from its end, which closes the reference output
		assertEquals(0x4bb5af29, r.nextUniformInt());
	}

	@Test
	public void tt800MainRegeneratesWithStrideSeven() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		try
		{
			TT800.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
		}
		String nums[] = bout.toString().trim().split("\\s+");
		assertEquals(51, nums.length);
		assertEquals("256", nums[50]);
		// word 25 is the first regenerated one: x[0] = x[7] ^ (x[0] >>> 1) ^ mag01[x[0] & 1]
		int x0 = -1779282517;
		int y = -1085972159 ^ (x0 >>> 1) ^ ((x0 & 1) == 0 ? 0 : 0x8ebfd028);
		y ^= (y << 7) & 0x2b5b2500;
		y ^= (y << 15) & 0xdb8b0000;
		y ^= y >>> 16;
		assertEquals(Integer.toString(y), nums[25]);
	}

	@Test
	public void tt800InstancesKeepTheirOwnStride()
	{
		TT800 ref = new TT800(5);
		int first = ref.nextUniformInt(), second = ref.nextUniformInt();
		TT800 a = new TT800(5);
		new TT800(new int[] {1, 2, 3});
		assertEquals(first, a.nextUniformInt());
		assertEquals(second, a.nextUniformInt());
	}

	@Test
	public void tt800KeepsBothHalvesOfALongSeed()
	{
		TT800 a = new TT800(0x100000001L), b = new TT800(0x100000002L);
		a.nextUniformInt();
		b.nextUniformInt();
		assertTrue(a.nextUniformInt() != b.nextUniformInt());
		a.addEntropy(0x100000001L);
		b.addEntropy(0x100000002L);
		a.nextUniformInt();
		b.nextUniformInt();
		assertTrue(a.nextUniformInt() != b.nextUniformInt());
	}

	@Test
	public void tt800InitAfterAShortSeedGivesTheDefaultSequence()
	{
		TT800 a = new TT800(new int[] {1, 2, 3});
		for (int i = 0; i < 4; i++)
			a.nextUniformInt();
		a.init();
		TT800 fresh = new TT800();
		for (int i = 0; i < 60; i++)
			assertEquals(fresh.nextUniformInt(), a.nextUniformInt());
	}

	@Test
	public void deGrootAndLinearInstancesKeepTheirOwnSeeds()
	{
		int first = new DeGrootRand(7).nextUniformInt();
		DeGrootRand d = new DeGrootRand(7);
		new DeGrootRand(0x12345678);
		assertEquals(first, d.nextUniformInt());
		first = new LinearCongruentialRand(7).nextUniformInt();
		LinearCongruentialRand l = new LinearCongruentialRand(7);
		new LinearCongruentialRand(8);
		assertEquals(first, l.nextUniformInt());
	}

	@Test
	public void deGrootCarriesOnlyWhenTheUnsignedSumWraps()
	{
		// 1 + 0xFFFFFFFE = 0xFFFFFFFF has no carry; then 0xFFFFFFFF + 1 wraps to 0 and carries 1
		assertEquals(0xFFFF0000, new DeGrootRand(0x1FFFFFFFEL).nextUniformInt());
	}

	@Test
	public void javaRandomMethodsDrawFromTheGenerator()
	{
		assertEquals(12345, new LinearCongruentialRand().nextInt());
	}
}
