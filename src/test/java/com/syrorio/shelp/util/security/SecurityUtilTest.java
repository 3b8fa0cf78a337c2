package com.syrorio.shelp.util.security;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class SecurityUtilTest
{
	@Test
	public void aKeySentToMyPublicKeyComesBackWithMyDecryptor()
	{
		byte[] key = SecurityUtil.generateSymmetricKey();
		byte[] sent = SecurityUtil.getRSAEncryptor(SecurityUtil.getMyPublicKeySync()).encrypt(key);
		assertArrayEquals(key, SecurityUtil.getMyRSADecryptor().decrypt(sent));
	}
}
