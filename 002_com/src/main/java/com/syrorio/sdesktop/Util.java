package com.syrorio.sdesktop;

import com.syrorio.utils.streamenc.ChunkFilter;
import com.syrorio.utils.streamenc.PriorityFilter;

/**
 * The session channels' priorities. The filters pass bytes unchanged; a lower channel only waits
 * (at most the given ms per chunk) while a higher one is busy.
 */
public class Util
{
	public static ChunkFilter low_priority = new PriorityFilter(100, 1, 100, 1);
	public static ChunkFilter med_priority = new PriorityFilter(20, 2, 20, 2);
	public static ChunkFilter high_priority = new PriorityFilter(0, 3, 0, 3);
}
