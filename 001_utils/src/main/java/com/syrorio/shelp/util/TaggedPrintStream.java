/*
 * A PrintStream that checks each printed string against
 * CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG and, on a match, prints a stack trace right after
 * it, showing which call produced that output. Each instance is numbered from a static counter,
 * and the number appears in its messages.
 */
package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;

import java.io.OutputStream;
import java.io.PrintStream;

public class TaggedPrintStream extends PrintStream{
	boolean tag = true;

	/**
	 * Takes the static counter before incrementing it, so the first stream is numbered 0.
	 */
	private int myIndex = index++;
	
	private static int index = 0; // this one is static
	
	public TaggedPrintStream(OutputStream newOutputStream) {
		super(newOutputStream);
		System.out.println("[TaggedPrintStream] Inited TaggedPrintStream: "
				+ this.myIndex);
	}

	public void setEnabled(boolean enabled) {
		System.out.println("[TaggedPrintStream] Disabling TaggedPrintStream "
				+ this.myIndex);
		this.tag = enabled;
	}

	public void print(String s) {
		super.print(s);
		if (tag) {
			Exception e = getExceptionIfHit(this.myIndex,s);
			if (e != null) {
				super.println();
				try {
					// Tagging is off while the trace prints, so the trace's own lines cannot match
					// and recurse; the finally block turns it back on even if printing fails.
					this.tag = false;
					e.printStackTrace(this);
				} finally {
					this.tag = true;
				}
			}
		}
	}

	/**
	 * A leading and trailing star means contains, a leading star alone means ends with, a trailing
	 * star alone means starts with, and no star means an exact match, all ignoring case; for
	 * example, *error* matches Fatal ERROR here.
	 */
	public static Exception getExceptionIfHit(int myIndex, String s) {
		if (CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG != null
				&& CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG.length() > 0) {
			String tag = CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG;
			boolean hit = false;
			boolean firstStar = tag.startsWith("*");
			boolean endStar = tag.endsWith("*");
			if (firstStar) {
				if (endStar) {
					tag = tag.substring(1, tag.length() - 1);
					hit = s.toLowerCase()
							.contains(tag.toLowerCase());
				} else {
					tag = tag.substring(1, tag.length());
					hit = s.toLowerCase()
							.endsWith(tag.toLowerCase());
				}
			} else if (endStar) {
				tag = tag.substring(0, tag.length() - 1);
				hit = s.toLowerCase().startsWith(tag.toLowerCase());
			} else {
				hit = s.equalsIgnoreCase(tag);
			}

			if (hit)
				return new TaggedException(myIndex + ": "
						+ CentralDebugging.SHOW_TRACE_FOR_STDOUT_FLAG
						+ " matched '" + s + "'");
		}
		return null;
	}

	static class TaggedException extends Exception {
		public TaggedException(String message) {
			super(message);
		}
	}

}
