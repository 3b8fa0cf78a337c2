package com.syrorio.shelp.proxy;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The server's activity log; the dates in its emailed lines follow the DateFormat of the server config.
 */
public class MasterLog
{
	private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat( );

	/**
	 * Sets the date format (SimpleDateFormat syntax) and returns the current time written in it.
	 * A bad format throws IllegalArgumentException and leaves the old one in use.
	 */
	public static String setDateFormat( String format )
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat( format );
		String sample = dateFormat.format( new Date( ) );
		DATE_FORMAT = dateFormat;
		return sample;
	}
}
