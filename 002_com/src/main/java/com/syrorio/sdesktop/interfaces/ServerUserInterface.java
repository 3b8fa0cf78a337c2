package com.syrorio.sdesktop.interfaces;

import java.awt.image.BufferedImage;

/**
 * What the customer's side shows of its technician connections.
 */
public interface ServerUserInterface
{
	public void printToConnectionLog(ServerConnection con, long time, String message);

	/**
	 * A chat line from the technician of con.
	 */
	public void chatMessageReceived(ServerConnection con, String from, String text);

	/**
	 * The technician of con sent a whiteboard.
	 */
	public void whiteboardReceived(ServerConnection con, BufferedImage img);
}
