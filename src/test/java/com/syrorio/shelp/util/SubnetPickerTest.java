package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SubnetPickerTest
{
	@Test
	public void picksTheLongestDottedPrefix()
	{
		SubnetPicker p = new SubnetPicker(new String[] { "192.168.1.66", "10.0.11.1" },
				new String[] { "192.168.133.56", "10.0.0.5", "192.168.1.33", "10.0.11.5" });
		assertEquals(0, p.bestMyIndex);
		assertEquals(2, p.bestTheirIndex);
	}

	@Test
	public void noMatchKeepsTheFirstPair()
	{
		SubnetPicker p = new SubnetPicker(new String[] { "1.2.3.4", "5.6.7.8" }, new String[] { "9.9.9.9" });
		assertEquals(0, p.bestMyIndex);
		assertEquals(0, p.bestTheirIndex);
	}
}
