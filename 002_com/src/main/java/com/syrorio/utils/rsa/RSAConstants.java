package com.syrorio.utils.rsa;

/**
 * Block format shared by RSAEncryptor and RSADecryptor. The message is cut into pieces of at most
 * (modulus bytes - OVERHEAD) bytes; each piece is padded as 0x00 BLOCK_TYPE, at least 8 random
 * non-zero bytes, 0x00, piece (PKCS#1 v1.5 encryption padding) and encrypted into one block of
 * exactly the modulus' byte length.
 */
public interface RSAConstants
{
    public static final int OVERHEAD = 11;
    public static final int BLOCK_TYPE = 2;
}
