package com.syrorio.shelp.util;

/**
 * A filter's regular expression, kept as it was given, with its case flag.
 */
public class PatternWrapper
{
	private String regularExpression;
	private boolean caseSensitive;

	public PatternWrapper( String regularExpression, boolean caseSensitive )
	{
		this.regularExpression = regularExpression;
		this.caseSensitive = caseSensitive;
	}

	public String getRegularExpression( )
	{
		return regularExpression;
	}

	public String toString( )
	{
		return regularExpression;
	}
}
