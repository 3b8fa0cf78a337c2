package com.syrorio.sgateway;

/**
 * Told when the embedded gateway configure panel is finished with (Continue) or given up (Cancel).
 */
public interface ServiceConfigureListener
{
	public void done();

	public void cancelled();
}
