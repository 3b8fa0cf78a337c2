package com.syrorio.utils.streamenc;

/**
 * A filter that writes its chunks unframed: the reader gets the same bytes, but cut wherever the
 * underlying stream cuts them.
 */
public interface UnpairedChunkFilter extends ChunkFilter
{
}
