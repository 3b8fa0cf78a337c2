package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;

import com.syrorio.CentralDebugging;

public class TaggedPrintStreamTest
{
	@After
	public void clearFlag()
	{
		CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = null;
	}

	private static boolean hit(String flag, String s)
	{
		CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = flag;
		return TaggedPrintStream.getExceptionIfHit(0, s) != null;
	}

	@Test
	public void matchingMayStarEitherEndAndIgnoresCase()
	{
		assertEquals(true, hit("*LINK*", "the Link is down"));
		assertEquals(false, hit("*link*", "lin k"));
		assertEquals(true, hit("*down", "link DOWN"));
		assertEquals(false, hit("*down", "down link"));
		assertEquals(true, hit("link*", "Link down"));
		assertEquals(false, hit("link*", "the link"));
		assertEquals(true, hit("link down", "LINK DOWN"));
		assertEquals(false, hit("link", "link down"));
		assertNull(TaggedPrintStream.getExceptionIfHit(0, "anything with no flag"));
	}

	@Test
	public void aMatchingPrintIsFollowedByOneTraceAndDisablingStopsIt()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		TaggedPrintStream out = new TaggedPrintStream(bytes);
		CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG = "*hello*";
		out.println("say Hello world");
		out.println("goodbye");
		String s = bytes.toString();
		// the trace's own lines also hold "hello" and must not trace again
		assertEquals(1, s.split("TaggedException", -1).length - 1);
		assertEquals(0, s.indexOf("say Hello world\n"));
		assertTrue(s, s.indexOf("TaggedException") < s.indexOf("goodbye"));
		out.setEnabled(false);
		bytes.reset();
		out.println("hello again");
		assertEquals("hello again\n", bytes.toString());
	}
}
