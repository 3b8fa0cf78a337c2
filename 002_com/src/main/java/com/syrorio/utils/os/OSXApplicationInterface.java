package com.syrorio.utils.os;

/**
 * Callbacks for the about, preferences and quit items of the default
 * Apple menu.
 */
public interface OSXApplicationInterface {
	/**
	 * Called when the user selects "about" under the default Apple menu.
	 */
	public void about();

	/**
	 * Called when the user selects "preferences" under the default Apple menu.
	 */
	public void preferences();

	/**
	 * Called when the user selects "quit" under the default Apple menu.
	 * @return true if the application supports a valid quit operation.
	 */
	public boolean quit();
}
