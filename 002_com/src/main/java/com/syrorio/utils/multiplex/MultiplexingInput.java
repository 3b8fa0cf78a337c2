package com.syrorio.utils.multiplex;

import java.io.InputStream;

/**
 * Gives the receiving end of each numbered channel carried over one stream.
 */
public interface MultiplexingInput
{
	public InputStream getInputStream(short channel);
}
