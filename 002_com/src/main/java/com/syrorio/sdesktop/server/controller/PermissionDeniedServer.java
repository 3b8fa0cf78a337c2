package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds a file transfer channel when file transfer is off on the customer's side: answers each
 * request as refused, in the form every file transfer answer has (the request's type, its id,
 * false, the reason).
 */
public class PermissionDeniedServer extends NullServer
{
	public PermissionDeniedServer(SDesktopServerInstance instance, SDesktopServerController controller, InputStream in, OutputStream out)
	{
		super(instance, controller, in, out);
	}

	void answer(Message m) throws IOException
	{
		Message r = new Message(m.getType());
		r.append(m.length() > 0 ? m.get(0) : null);
		r.append(Boolean.FALSE);
		r.append("File transfer is not allowed on the remote computer");
		send(r);
	}
}
