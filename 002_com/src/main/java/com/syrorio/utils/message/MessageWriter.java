package com.syrorio.utils.message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes Messages to a stream: each in a single write, then flushed.
 */
public class MessageWriter
{
	OutputStream out;

	public MessageWriter(OutputStream out)
	{
		this.out = out;
	}

	public synchronized void write(Message m) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		m.write(new DataOutputStream(bout));
		bout.writeTo(out);
		out.flush();
	}
}
