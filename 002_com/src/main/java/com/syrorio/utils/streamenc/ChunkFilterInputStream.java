package com.syrorio.utils.streamenc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the chunks the filter decodes and serves them as one stream.
 */
public class ChunkFilterInputStream extends InputStream
{
    InputStream in;
    ChunkFilter filter;
    byte chunk[] = new byte[0];
    int pos = 0;

    public ChunkFilterInputStream(InputStream in, ChunkFilter filter)
    {
        this.in = in;
        this.filter = filter;
    }

    /**
     * False at end of stream.
     */
    private boolean fill() throws IOException
    {
        while (pos == chunk.length)
        {
            byte dat[];
            try
            {
                dat = filter.readChunk(in);
            }
            catch (EOFException eof)
            {
                dat = null;
            }
            if (dat == null)
            {
                return false;
            }
            chunk = dat;
            pos = 0;
        }
        return true;
    }

    public synchronized int read() throws IOException
    {
        if (!fill())
        {
            return -1;
        }
        return chunk[pos++] & 0xFF;
    }

    public synchronized int read(byte b[], int off, int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        if (!fill())
        {
            return -1;
        }
        int n = Math.min(len, chunk.length - pos);
        System.arraycopy(chunk, pos, b, off, n);
        pos += n;
        return n;
    }

    public synchronized int available() throws IOException
    {
        return chunk.length - pos;
    }

    public void close() throws IOException
    {
        in.close();
    }
}
