package com.syrorio.utils.rsa;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * Decrypts what RSAEncryptor made, with the CRT private key {P, Q, dp, dq, c, n} of RSAKeyGen.
 * Throws IllegalArgumentException when the data was not made with the matching public key.
 */
public class RSADecryptor implements RSAConstants
{
    BigInteger p, q, dp, dq, c, n;
    int blocklen;

    public RSADecryptor(BigInteger key[])
    {
        p = key[0];
        q = key[1];
        dp = key[2];
        dq = key[3];
        c = key[4];
        n = key[5];
        blocklen = (n.bitLength() + 7) / 8;
    }

    public byte[] decrypt(byte dat[])
    {
        if (dat.length % blocklen != 0)
        {
            throw new IllegalArgumentException("RSA data is not a whole number of blocks");
        }
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        byte cblock[] = new byte[blocklen];
        for (int off = 0; off < dat.length; off += blocklen)
        {
            System.arraycopy(dat, off, cblock, 0, blocklen);
            BigInteger x = new BigInteger(1, cblock);
            if (x.compareTo(n) >= 0)
            {
                throw new IllegalArgumentException("RSA block out of range");
            }
            // m = m1 + P * ((m2 - m1) * c mod Q), with m1 = x^dp mod P and m2 = x^dq mod Q
            BigInteger m1 = x.modPow(dp, p);
            BigInteger m2 = x.modPow(dq, q);
            BigInteger m = m2.subtract(m1).multiply(c).mod(q).multiply(p).add(m1);
            byte block[] = toBlock(m, blocklen);
            int i = 2;
            while (i < blocklen && block[i] != 0)
            {
                i++;
            }
            if (block[0] != 0 || block[1] != BLOCK_TYPE || i < 10 || i == blocklen)
            {
                throw new IllegalArgumentException("RSA block padding is wrong (wrong key?)");
            }
            bout.write(block, i + 1, blocklen - i - 1);
        }
        return bout.toByteArray();
    }

    /**
     * The value as exactly len big-endian bytes.
     */
    static byte[] toBlock(BigInteger v, int len)
    {
        byte b[] = v.toByteArray();
        byte block[] = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, block, len - n, n);
        return block;
    }
}
