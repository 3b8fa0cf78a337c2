package com.syrorio.utils;

import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ResourceLoader {
	private static Class resourceClass;
	private static Toolkit toolkit;

	static {
		// Resources resolve against java.lang.Object, so a relative path is looked up
		// under java/lang/. The leading-slash attempt covers the classpath root.
		resourceClass = Object.class;
		toolkit = Toolkit.getDefaultToolkit();
	}

	/**
	 * Tries package-relative, then classpath root, then a file in the working directory.
	 */
	public static URL getURL( String path ) throws IOException {
		URL u = null;
		//-first, try the path as relative to the class's package
		try {
			u = resourceClass.getResource( path );
		} catch ( Exception ex ) {}
		//-second, try the path from the classpath root
		if ( u == null ) {
			try {
				u = resourceClass.getResource( "/"+path );
			} catch ( Exception ex ) {}
		}
		//-third, try the path as a file relative to the working directory
		if ( u == null ) {
			try {
				// toURL succeeds whether or not the file exists, so a missing file only shows up
				// when the URL is opened.
				u = new File( path ).toURL();
			} catch ( Exception ex ) {}
		}
		if ( u == null ) throw new IOException( "Could not get resource as URL" );
		return u;
	}   

	public static InputStream getInputStream( String path ) throws IOException {
		InputStream i = null;
		//-first, treat the path as a file
		try {
			i = new FileInputStream( path );
		} catch ( Exception e ) {}
		try {
			URL url = new URL( path );
			i = url.openStream();
		} catch ( Exception e ) {}
		if ( i == null ) {
			try {
				i = resourceClass.getResourceAsStream( path );
			} catch ( Exception ex ) {}
		}
		//-then, try the path from the classpath root
		if ( i == null ) {
			try {
				i = resourceClass.getResourceAsStream( "/"+path );
			} catch ( Exception ex ) {}
		}
		if ( i == null ) throw new IOException( "Could not get resource as input stream" );
		return i;
	}   

	private static void fix( String path ) {
		char sep = File.separatorChar;
		if ( sep != '\\') path.replace( '\\', File.separatorChar );
		if ( sep != '/') path.replace( '/', File.separatorChar );
	}
}
