/*
 * Encrypts each written chunk with Blowfish and decrypts each read chunk, framing the ciphertext
 * with StreamUtils so that one read call returns one whole chunk. Reading and writing each have
 * their own Blowfish instance, so the two directions can be keyed separately.
 */
package com.syrorio.utils.streamenc;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.blowfish.Blowfish;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BlowfishFilter implements ChunkFilter
{


    Blowfish bfin = new Blowfish();
    Blowfish bfout = new Blowfish();

    public BlowfishFilter(String key)
    {
        bfin.init(key);
        bfout.init(key);
    }

    public BlowfishFilter(byte key[])
    {
        bfin.init(key);
        bfout.init(key);
    }

    /**
     * The in key must match the out key used by whoever wrote the stream.
     */
    public BlowfishFilter(String inkey, String outkey)
    {
        bfin.init(inkey);
        bfout.init(outkey);
    }

    public BlowfishFilter(byte inkey[], byte outkey[])
    {
        bfin.init(inkey);
        bfout.init(outkey);
    }

    public byte[] readChunk(InputStream in) throws IOException
    {
        return bfin.decryptSecure(StreamUtils.readBytes(in), 0, false);
    }

    public void writeChunk(byte dat[], OutputStream out) throws IOException
    {
        StreamUtils.writeBytes(out, bfout.encryptSecure(dat, 0, dat.length, false));
    }
}
