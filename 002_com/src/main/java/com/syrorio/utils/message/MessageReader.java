package com.syrorio.utils.message;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads Messages, one after another, from a stream written by a MessageWriter.
 */
public class MessageReader
{
	DataInputStream in;

	public MessageReader(InputStream in)
	{
		this.in = new DataInputStream(in);
	}

	/**
	 * Blocks for the next Message. Throws EOFException when the stream ends.
	 */
	public synchronized Message read() throws IOException
	{
		return Message.read(in, 0);
	}
}
