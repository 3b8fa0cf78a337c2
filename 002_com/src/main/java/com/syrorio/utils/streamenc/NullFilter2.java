/*
 * Each chunk is written with StreamUtils length framing and read back one frame at a time, so
 * chunk boundaries survive the trip. Reaching end of stream while reading yields null.
 */
package com.syrorio.utils.streamenc;

import com.syrorio.utils.StreamUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Passes chunks through unchanged, framed by StreamUtils.

public class NullFilter2 implements ChunkFilter
{
    public NullFilter2()
    {
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        try
        {
            return StreamUtils.readBytes(in);
        }
        catch (EOFException eof)
        {
            return null;
        }
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        StreamUtils.writeBytes(out, dat);
    }
}
