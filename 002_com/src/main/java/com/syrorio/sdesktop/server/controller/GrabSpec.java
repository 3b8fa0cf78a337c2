package com.syrorio.sdesktop.server.controller;

import java.awt.Point;
import java.awt.Rectangle;

/**
 * One screen request: the area to grab and how its chunks are to be filtered and encoded.
 */
public class GrabSpec
{
	public int x;
	public int y;
	public int w;
	public int h;
	public int enc;
	public int fil;
	public int comp;
	public int coldepth;
	// when the request was made (ms), 0 when unknown
	public long time;
	public Point lastKnownMousePos;
	public boolean useHardwareAcceleratedScreenGrabs;
	
	public GrabSpec(int x, int y, int w, int h, int enc, int fil, int comp, int coldepth, long time, Point lastKnownMousePos, boolean useHardwareAcceleratedScreenGrabs)
	{
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.enc = enc;
		this.fil = fil;
		this.comp = comp;
		this.coldepth = coldepth;
		this.time = time;
		this.lastKnownMousePos = lastKnownMousePos;
		this.useHardwareAcceleratedScreenGrabs = useHardwareAcceleratedScreenGrabs;
	}
	
	public Rectangle getGrabRect()
	{
		return new Rectangle(x, y, w, h);
	}
}
