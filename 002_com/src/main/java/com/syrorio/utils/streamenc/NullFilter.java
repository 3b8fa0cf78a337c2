/*
 * Reads take whatever ChunkFilterUtils.readBytes returns and report end of stream as null instead
 * of throwing EOFException. Writes send the bytes raw, with no framing.
 */
package com.syrorio.utils.streamenc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Passes chunks through unchanged.

public class NullFilter implements ChunkFilter
{
    public NullFilter()
    {
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        try
        {
            return ChunkFilterUtils.readBytes(in);
        }
        catch (EOFException eof)
        {
            return null;
        }
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        out.write(dat);
    }
}
