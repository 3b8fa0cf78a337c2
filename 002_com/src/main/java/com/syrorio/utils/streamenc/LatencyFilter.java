/*
 * Simulates network delay for testing. Each written chunk is prefixed with its write time in
 * milliseconds, and the reader holds the chunk back until that time plus the configured latency.
 * Both ends must use this filter so that the timestamp frame lines up.
 */
package com.syrorio.utils.streamenc;

import com.syrorio.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

/**
 * for testing
 */
public class LatencyFilter implements ChunkFilter
{
    long latency = 0;

    public LatencyFilter(long simulated_latency)
    {
        this.latency = simulated_latency;
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        long until = StreamUtils.readLong(in);
        byte tmp[] = StreamUtils.readBytes(in);
        until += latency;
        long t = System.currentTimeMillis();
        // wait until the chunk's write time plus the simulated latency has passed
        while (until - t > 10)
        {
            try
            {
                // Sleeps for the whole remaining time. The loop checks again because sleep can end
                // early, and it stops within 10 ms of the target. Example: written at 1000,
                // latency 250, read at 1100, so it sleeps 150 ms.
                Thread.sleep(until - t);
            }
            catch (InterruptedException itt)
            {
                // Restores the interrupt flag before turning the interrupt into an IOException, so
                // callers can still see it.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            t = System.currentTimeMillis();
        }
        return tmp;
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        StreamUtils.writeLong(out, System.currentTimeMillis());
        StreamUtils.writeBytes(out, dat);
    }
}
