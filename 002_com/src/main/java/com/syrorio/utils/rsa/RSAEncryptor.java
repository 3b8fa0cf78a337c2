package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * Encrypts with a public key {n, e} as made by RSAKeyGen; input of any length.
 */
public class RSAEncryptor implements RSAConstants
{
    BigInteger n;
    BigInteger e;
    int blocklen;
    SecureRandom rand = new SecureRandom();

    public RSAEncryptor(BigInteger key[])
    {
        n = key[0];
        e = key[1];
        blocklen = (n.bitLength() + 7) / 8;
    }

    public byte[] encrypt(byte dat[])
    {
        int piece = blocklen - OVERHEAD;
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        for (int off = 0; off < dat.length; off += piece)
        {
            int len = Math.min(piece, dat.length - off);
            byte block[] = new byte[blocklen];
            block[1] = BLOCK_TYPE;
            int pad = blocklen - len - 1;
            for (int i = 2; i < pad; i++)
            {
                while (block[i] == 0)
                {
                    block[i] = (byte) rand.nextInt();
                }
            }
            System.arraycopy(dat, off, block, pad + 1, len);
            bout.write(RSADecryptor.toBlock(new BigInteger(1, block).modPow(e, n), blocklen), 0, blocklen);
        }
        return bout.toByteArray();
    }
}
