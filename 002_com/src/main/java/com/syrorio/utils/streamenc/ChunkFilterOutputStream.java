package com.syrorio.utils.streamenc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Hands every write to the filters as one chunk, and buffers nothing itself. With several
 * filters the chunk passes them in order, each one's output becoming the next one's chunk.
 */
public class ChunkFilterOutputStream extends OutputStream
{
    OutputStream out;
    ChunkFilter filters[];
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    public ChunkFilterOutputStream(OutputStream out, ChunkFilter... filters)
    {
        this.out = out;
        this.filters = filters;
    }

    public void write(int b) throws IOException
    {
        write(new byte[] {(byte) b}, 0, 1);
    }

    public synchronized void write(byte b[], int off, int len) throws IOException
    {
        byte dat[] = new byte[len];
        System.arraycopy(b, off, dat, 0, len);
        for (int i = 0; i < filters.length - 1 && dat.length > 0; i++)
        {
            bout.reset();
            filters[i].writeChunk(dat, bout);
            dat = bout.toByteArray();
        }
        if (dat.length > 0)
        {
            filters[filters.length - 1].writeChunk(dat, out);
        }
    }

    public void flush() throws IOException
    {
        out.flush();
    }

    public void close() throws IOException
    {
        out.close();
    }
}
