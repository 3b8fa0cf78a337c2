package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PatternWrapperTest
{
	@Test
	public void wildcardsMatchAndEverythingElseIsLiteral()
	{
		String ip = new PatternWrapper("192.168.1.*", false).getRegularExpression();
		assertTrue("192.168.1.20".matches(ip));
		assertFalse("192.168.10.2".matches(ip));
		assertFalse("192x168x1x5".matches(ip));

		PatternWrapper name = new PatternWrapper("acme?(uk)+", false);
		assertTrue("ACME1(UK)+".matches(name.getRegularExpression()));
		assertFalse("acme12(uk)+".matches(name.getRegularExpression()));
		assertFalse("acme1uk".matches(name.getRegularExpression()));
		assertEquals("acme?(uk)+", name.toString());
	}
}
