package com.syrorio.utils.streamenc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Encodes chunks of a stream. readChunk returns exactly the chunks writeChunk was given, or null
 * (or EOFException) at end of stream.
 */
public interface ChunkFilter
{
    public byte[] readChunk(InputStream in) throws IOException;

    public void writeChunk(byte dat[], OutputStream out) throws IOException;
}
