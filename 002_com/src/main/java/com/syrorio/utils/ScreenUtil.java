/*
 * Declares one method that fetches a NonNativeLogicalArray for the rectangle given by x, y, width
 * and height.
 */
package com.syrorio.utils;

public interface ScreenUtil {
	public NonNativeLogicalArray fetchArray( int x, int y, int width, int height );
}
