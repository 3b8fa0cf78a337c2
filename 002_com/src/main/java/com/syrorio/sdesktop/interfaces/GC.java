package com.syrorio.sdesktop.interfaces;

/**
 * Marks a screen grabber.
 */
public interface GC
{
}
