package com.syrorio.sdesktop.util;

/**
 * Implemented by whatever injects the technician's input, so that the grabber can tell how long
 * the screen has been left alone.
 */
public interface HumanInputTracker
{
	/**
	 * The time (ms) of the most recent input that can change the screen.
	 */
	public long mostRecentAffectiveInput();
}
