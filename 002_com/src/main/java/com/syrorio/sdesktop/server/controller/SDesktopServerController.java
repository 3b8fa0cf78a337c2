package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.interfaces.ServerUserInterface;

import java.util.ArrayList;

/**
 * The customer's side of the session: accepts technicians' connections and runs a
 * SDesktopServerInstance for each.
 */
public class SDesktopServerController
{
	ServerUserInterface gui;
	ArrayList instances = new ArrayList();

	public SDesktopServerController(ServerUserInterface gui)
	{
		this.gui = gui;
	}

	/**
	 * How many connections other than the given one are alive.
	 */
	public int getLiveConnectionCount(SDesktopServerInstance except)
	{
		int n = 0;
		synchronized (instances)
		{
			for (int i = 0; i < instances.size(); i++)
			{
				SDesktopServerInstance si = (SDesktopServerInstance) instances.get(i);
				try
				{
					if (si != except && si.isAlive())
					{
						n++;
					}
				}
				catch (Exception e)
				{
					// no link: the connection is over
				}
			}
		}
		return n;
	}

	/**
	 * Drops connections that have ended.
	 */
	public void checkConnections()
	{
	}
}
