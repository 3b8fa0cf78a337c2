package com.syrorio.sdesktop.interfaces;

import com.syrorio.utils.message.Message;

import java.io.IOException;

/**
 * One technician's connection as the customer's side sees it.
 */
public interface ServerConnection
{
	public String getUser();

	public String getHost();

	/**
	 * Sends a chat Message to the technician.
	 */
	public void broadcastMessage(Message m) throws IOException;
}
