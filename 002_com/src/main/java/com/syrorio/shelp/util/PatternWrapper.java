package com.syrorio.shelp.util;

/**
 * A filter's regular expression, kept as it was given; nothing reads the case flag it comes with.
 */
public class PatternWrapper
{
	private String regularExpression;

	public PatternWrapper( String regularExpression, boolean caseSensitive )
	{
		this.regularExpression = regularExpression;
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
