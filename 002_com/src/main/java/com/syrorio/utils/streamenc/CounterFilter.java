/*
 * Passes chunks through unchanged while keeping running totals of bytes read and written in
 * package-visible fields.
 */
package com.syrorio.utils.streamenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Just count bytes read and written
 */
public class CounterFilter implements UnpairedChunkFilter
{
    /**
     * Longs, so totals above 2 GB still fit.
     */
    long read = 0;
    long written = 0;

    public byte[] readChunk(InputStream in) throws IOException
    {
        byte dat[] = ChunkFilterUtils.readBytes(in);
        read += dat.length;
        return dat;
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        written += dat.length;
        out.write(dat);
    }
}
