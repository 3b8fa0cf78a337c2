package com.syrorio.utils.streamenc;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.zip.GZIPer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * *not* stream compression.  The chunk filter just does raw gzip encoding on the chunks.
 */
public class GZIPFilter implements ChunkFilter
{
    GZIPer gz = new GZIPer();

    public GZIPFilter()
    {
    }

    /**
     * Each chunk is compressed and length-framed on its own. Every chunk therefore carries its own
     * gzip header, so very small chunks can grow.
     */
    public byte[] readChunk(InputStream in) throws IOException
    {
        byte tmp[] = StreamUtils.readBytes(in);
        return gz.decompress(tmp);
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        byte tmp[] = gz.compress(dat);
        StreamUtils.writeBytes(out, tmp);
    }
}
