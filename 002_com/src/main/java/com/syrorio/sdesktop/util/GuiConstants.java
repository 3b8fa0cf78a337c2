package com.syrorio.sdesktop.util;

/**
 * Marks the session window's parts (its menu and button strip implements it).
 */
public interface GuiConstants
{
}
