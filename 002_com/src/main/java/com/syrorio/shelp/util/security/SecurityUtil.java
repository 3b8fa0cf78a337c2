package com.syrorio.shelp.util.security;

import com.syrorio.utils.rsa.RSADecryptor;
import com.syrorio.utils.rsa.RSAEncryptor;
import com.syrorio.utils.rsa.RSAKeyGen;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * This program's RSA key pair and the key helpers of the session handshakes.
 * <p>
 * The pair is made once per run, the first time it is asked for, and never leaves memory. A
 * public key travels as two strings, modulus n and exponent e, each in hexadecimal; getRSAEncryptor
 * reads that form back.
 */
public class SecurityUtil
{
	static final int PRIME_BITS = 1024;
	static final int SYMMETRIC_KEY_BYTES = 32;

	static RSAKeyGen keys = null;
	static SecureRandom random = new SecureRandom();

	/**
	 * Returns the public key, first making the key pair on this thread if there is none yet.
	 */
	public static synchronized String[] getMyPublicKeySync()
	{
		if (keys == null)
		{
			keys = new RSAKeyGen(PRIME_BITS);
		}
		BigInteger[] pub = keys.getPublicKey();
		return new String[] {pub[0].toString(16), pub[1].toString(16)};
	}

	public static String[] getMyPublicKey()
	{
		return getMyPublicKeySync();
	}

	public static synchronized RSADecryptor getMyRSADecryptor()
	{
		getMyPublicKeySync();
		return new RSADecryptor(keys.getPrivateKeyCRT());
	}

	public static RSAEncryptor getRSAEncryptor(String[] publicKey)
	{
		return new RSAEncryptor(new BigInteger[] {new BigInteger(publicKey[0], 16), new BigInteger(publicKey[1], 16)});
	}

	public static byte[] generateSymmetricKey()
	{
		byte[] key = new byte[SYMMETRIC_KEY_BYTES];
		random.nextBytes(key);
		return key;
	}
}
