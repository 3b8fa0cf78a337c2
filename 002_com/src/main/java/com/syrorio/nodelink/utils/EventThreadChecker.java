package com.syrorio.nodelink.utils;

/**
 * Held by the blocking streams as a hook for checking that they are not used from the AWT event
 * thread; it does no checking of its own.
 */
public class EventThreadChecker
{
}
