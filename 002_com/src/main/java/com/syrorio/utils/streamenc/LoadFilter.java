/*
 * Throttles bandwidth by sleeping a fixed number of milliseconds before each chunk read and after
 * each chunk write. A wait of zero or less turns off that side's pause.
 */
package com.syrorio.utils.streamenc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Throttle bandwidth usage.
 */
public class LoadFilter implements UnpairedChunkFilter
{
    long read_wait;
    long write_wait;

    public LoadFilter(long read_wait, long write_wait)
    {
        this.read_wait = read_wait;
        this.write_wait = write_wait;
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        if (read_wait > 0)
        {
            try
            {
                // An interrupt only cuts this pause short; the read still goes ahead.
                Thread.sleep(read_wait);
            }
            catch (InterruptedException itt)
            {
            }
        }
        try
        {
            return ChunkFilterUtils.readBytes(in);
        }
        catch (EOFException eof)
        {
            // End of input is returned as a null chunk rather than thrown.
            return null;
        }
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        // Written bytes go out raw, with no length frame.
        out.write(dat);
        if (write_wait > 0)
        {
            try
            {
                Thread.sleep(write_wait);
            }
            catch (InterruptedException itt)
            {
            }
        }
    }
}
