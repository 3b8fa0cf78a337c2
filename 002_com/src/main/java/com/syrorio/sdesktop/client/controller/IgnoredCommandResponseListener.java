package com.syrorio.sdesktop.client.controller;

import com.syrorio.utils.message.Message;

/**
 * For commands whose reply does not matter.
 */
public class IgnoredCommandResponseListener implements CommandResponseListener
{
	public void response(Message m)
	{
	}
}
