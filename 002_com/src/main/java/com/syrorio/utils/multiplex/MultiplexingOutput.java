package com.syrorio.utils.multiplex;

import java.io.OutputStream;

/**
 * Gives the sending end of each numbered channel carried over one stream.
 */
public interface MultiplexingOutput
{
	public OutputStream getOutputStream(short channel);
}
