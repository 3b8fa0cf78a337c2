package com.syrorio.shelp.util;

import java.util.regex.Pattern;

/**
 * A wildcard pattern such as "192.168.1.*" or "Acme*", held with the regular expression it stands for:
 * '*' matches any run of characters, '?' any one character, everything else only itself.
 */
public class PatternWrapper
{
	private String pattern;
	private String regularExpression;

	public PatternWrapper( String pattern, boolean caseSensitive )
	{
		StringBuffer sb = new StringBuffer( );
		if( !caseSensitive )
			sb.append( "(?iu)" );

		int start = 0;
		for( int i = 0; i <= pattern.length( );i++ )
		{
			char c = ( i < pattern.length( ) ) ? pattern.charAt( i ) : 0;
			if( i == pattern.length( ) || c == '*' || c == '?' )
			{
				if( i > start )
					sb.append( Pattern.quote( pattern.substring( start, i ) ) );
				if( c == '*' )
					sb.append( ".*" );
				else if( c == '?' )
					sb.append( '.' );
				start = i + 1;
			}
		}

		this.pattern = pattern;
		this.regularExpression = sb.toString( );
	}

	public String getRegularExpression( )
	{
		return regularExpression;
	}

	public String toString( )
	{
		return pattern;
	}
}
