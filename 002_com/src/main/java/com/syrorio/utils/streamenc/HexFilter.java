/*
 * Writes each chunk as a hex-text frame and decodes it back into bytes on read.
 */
package com.syrorio.utils.streamenc;

import com.syrorio.utils.HexData;
import com.syrorio.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encode/decode stream in hex.
 */
public class HexFilter implements ChunkFilter
{
    public HexFilter()
    {
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        byte tmp[] = StreamUtils.readBytes(in);
        // The String constructor and getBytes both use the platform default charset, so both ends
        // need the same one.
        String s = new String(tmp);
        return HexData.hexStringToByteArray(s);
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        String s = HexData.byteArrayToHexString(dat);
        StreamUtils.writeBytes(out, s.getBytes());
    }
}
