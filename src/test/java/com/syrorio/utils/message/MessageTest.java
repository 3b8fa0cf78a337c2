package com.syrorio.utils.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;

import org.junit.Test;

public class MessageTest
{
	@Test
	public void valuesKeepTypeAndOrderOnTheWire() throws Exception
	{
		Message inner = new Message(-286392320);
		inner.append("caf\u00e9 \u20ac");
		inner.append(Long.valueOf(-1L));
		Message m = new Message(65558);
		m.append(Integer.valueOf(5));
		m.append(Long.valueOf(5L));
		m.append(Boolean.FALSE);
		m.append("5");
		m.append(new byte[] {0, -1, 5});
		m.append(null);
		m.append(inner);
		m.append("");
		Message second = new Message(7);
		second.append(Boolean.TRUE);

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		MessageWriter w = new MessageWriter(bout);
		w.write(m);
		w.write(second);
		MessageReader r = new MessageReader(new ByteArrayInputStream(bout.toByteArray()));
		Message a = r.read();

		assertEquals(65558, a.getType());
		assertEquals(8, a.length());
		assertEquals(Integer.valueOf(5), a.get(0));
		assertEquals(Long.valueOf(5L), a.get(1));
		assertEquals(Boolean.FALSE, a.get(2));
		assertEquals("5", a.get(3));
		assertArrayEquals(new byte[] {0, -1, 5}, (byte[]) a.get(4));
		assertNull(a.get(5));
		Message b = (Message) a.get(6);
		assertEquals(-286392320, b.getType());
		assertEquals("caf\u00e9 \u20ac", b.get(0));
		assertEquals(Long.valueOf(-1L), b.get(1));
		assertEquals("", a.pop());
		assertEquals(7, a.length());

		Message c = r.read();
		assertEquals(7, c.getType());
		assertEquals(Boolean.TRUE, c.get(0));
		try
		{
			r.read();
			fail("read past the last message");
		}
		catch (EOFException expected)
		{
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void refusesAValueTheWireCannotCarry()
	{
		new Message(1).append(Double.valueOf(1.5));
	}
}
