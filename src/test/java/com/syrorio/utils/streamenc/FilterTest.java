package com.syrorio.utils.streamenc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class FilterTest
{
	@Test
	public void testMainComparesNullAndPriorityFilters() throws Exception
	{
		PrintStream old = System.out;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bout, true));
		try
		{
			com.syrorio.utils.streamenc.Test.main(new String[0]);
		}
		finally
		{
			System.setOut(old);
			new File("tmp_fileout").delete();
		}
		String out = bout.toString();
		assertTrue(out, out.startsWith("Comparing NullFilter and PriorityFilter") && out.contains(" times faster than "));
	}

	/**
	 * Writes chunks of 1 to 3000 bytes through the filters and reads them back through the readers.
	 */
	static void roundTrip(ChunkFilter write[], ChunkFilter read[]) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		OutputStream out = new ChunkFilterOutputStream(bout, write);
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		for (int n = 1; n < 3000; n += 700)
		{
			byte dat[] = new byte[n];
			for (int i = 0; i < n; i++)
				dat[i] = (byte) (i ^ n);
			out.write(dat);
			all.write(dat);
		}
		InputStream in = new ByteArrayInputStream(bout.toByteArray());
		for (int i = 0; i < read.length; i++)
			in = new ChunkFilterInputStream(in, read[i]);
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		byte buf[] = new byte[500];
		for (int n = in.read(buf); n != -1; n = in.read(buf))
			back.write(buf, 0, n);
		assertArrayEquals(all.toByteArray(), back.toByteArray());
	}

	static void roundTrip(ChunkFilter f) throws Exception
	{
		roundTrip(new ChunkFilter[] {f}, new ChunkFilter[] {f});
	}

	@Test
	public void rawFiltersRoundTrip() throws Exception
	{
		roundTrip(new NullFilter());
		roundTrip(new PriorityFilter(-1L, 1, -1L, 1));
		roundTrip(new CounterFilter());
		roundTrip(new LoadFilter(0, 0));
		roundTrip(new AggregationFilter(100));
	}

	@Test
	public void framedFiltersRoundTrip() throws Exception
	{
		roundTrip(new BlowfishFilter("chunk key"));
		roundTrip(new GZIPFilter());
		roundTrip(new HexFilter());
		roundTrip(new LatencyFilter(0));
		roundTrip(new NullFilter2());
		// several filters: each one's output is the next one's chunk; read back in reverse order
		roundTrip(new ChunkFilter[] {new BlowfishFilter("k1", "k2"), new GZIPFilter(), new NullFilter()},
				new ChunkFilter[] {new NullFilter(), new GZIPFilter(), new BlowfishFilter("k2", "k1")});
	}

	@Test
	public void priorityFilterHoldsBackLowerPriority() throws Exception
	{
		PriorityFilter high = new PriorityFilter(-1L, 9, -1L, 9);
		PriorityFilter low = new PriorityFilter(-1L, 0, 300L, 0);
		high.writeChunk(new byte[1], new ByteArrayOutputStream());
		long t = System.currentTimeMillis();
		low.writeChunk(new byte[1], new ByteArrayOutputStream());
		t = System.currentTimeMillis() - t;
		assertTrue("waited " + t, t >= 200 && t < 1000);
	}
}
