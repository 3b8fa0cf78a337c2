package com.syrorio.sdesktop.interfaces;

import com.syrorio.utils.message.Message;

import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * One technician's connection as the customer's side sees it.
 */
public interface ServerConnection
{
	public String getUser();

	public String getHost();

	public long getConnectionTime();

	public boolean isAlive();

	/**
	 * Ends the connection at the customer's wish.
	 */
	public void kill();

	public void doCAD();

	public BufferedImage getWhiteboard();

	public void setWhiteboard(BufferedImage img);

	/**
	 * Sends a chat Message to the technician.
	 */
	public void broadcastMessage(Message m) throws IOException;

	/**
	 * Sends a whiteboard Message to the technician.
	 */
	public void broadcastWhiteboard(Message m) throws IOException;
}
