package com.syrorio.shelp.proxy;

import com.syrorio.utils.Debugger;
import com.syrorio.utils.StreamUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The texts of the emails the server sends. Each template is a UTF-8 file NAME.txt in the folder
 * DEPLOY/emailtemplates (else lib/emailtemplates); a server without that folder has none.
 */
public class EmailTemplates
{
	private static Hashtable TEMPLATES = new Hashtable( );

	public static void loadTemplates( ) throws IOException
	{
		File dir = new File( "DEPLOY/emailtemplates" );
		if( !dir.isDirectory( ) )
			dir = new File( "lib/emailtemplates" );

		Hashtable templates = new Hashtable( );
		File[] files = dir.listFiles( );
		for( int i = 0; files != null && i < files.length;i++ )
		{
			String name = files[ i ].getName( );
			if( files[ i ].isFile( ) && name.endsWith( ".txt" ) )
			{
				InputStream in = new BufferedInputStream( new FileInputStream( files[ i ] ) );
				try
				{
					templates.put( name.substring( 0, name.length( ) - 4 ), new String( StreamUtils.readAll( in ), "UTF-8" ) );
				}
				finally
				{
					in.close( );
				}
				Debugger.info( "[Email Templates] Loaded template " + name );
			}
		}

		TEMPLATES = templates;
	}
}
