package com.syrorio.utils.streamenc;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class ChunkFilterUtils
{
    static final int MAX_READ = 16384;

    /**
     * Reads whatever one read of the stream returns (up to 16 KB, at least one byte). Throws
     * EOFException at end of stream.
     */
    public static byte[] readBytes(InputStream in) throws IOException
    {
        byte buf[] = new byte[MAX_READ];
        int n = 0;
        while (n == 0)
        {
            n = in.read(buf);
        }
        if (n < 0)
        {
            throw new EOFException();
        }
        byte dat[] = new byte[n];
        System.arraycopy(buf, 0, dat, 0, n);
        return dat;
    }
}
