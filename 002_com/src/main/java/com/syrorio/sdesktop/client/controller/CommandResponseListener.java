package com.syrorio.sdesktop.client.controller;

import com.syrorio.utils.message.Message;

/**
 * Gets the reply to a remote command.
 */
public interface CommandResponseListener
{
	public void response(Message m);
}
