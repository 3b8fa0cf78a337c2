package com.syrorio.utils.streamenc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Buffers written chunks and only passes them on once more than the given number of bytes has accumulated.
 */
public class AggregationFilter implements UnpairedChunkFilter
{
    int siz = 10000;
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    public AggregationFilter()
    {
    }

    public AggregationFilter(int size_bytes)
    {
        siz = size_bytes;
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        return ChunkFilterUtils.readBytes(in);
    }

    /**
     * Writes raw bytes with no framing, and only once the buffer strictly exceeds siz. With the
     * default 10000, ten 1000-byte chunks stay buffered and the eleventh passes 11000 bytes on at
     * once.
     */
    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        bout.write(dat);
        if (bout.size() > siz)
        {
            out.write(bout.toByteArray());
            bout.reset();
        }
    }
}
