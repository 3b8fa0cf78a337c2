/*
 * Copies every byte from an input stream to an output stream, either on the calling thread or on a
 * new thread that drops any IOException.
 */
package com.syrorio.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamPiper {
	public static void pipe( InputStream in, OutputStream out ) throws IOException {
		int numread = 0;
		byte[] buffer = new byte[ 50000 ];
		// A read of -1 means end of stream and ends the loop; a zero count writes nothing, and
		// neither stream is closed here.
		while( numread != -1 ) {
			numread = in.read( buffer, 0, buffer.length );
			if ( numread > 0 ) {
				out.write( buffer, 0, numread );
				out.flush();
			}
		}
	}

	public static void pipeAsync( InputStream in, OutputStream out ) throws IOException {
		new AsyncPipe( in,out ).start();
	}

	private static class AsyncPipe extends Thread {
		InputStream in;
		OutputStream out;
		AsyncPipe( InputStream i, OutputStream o ) {
			in = i;
			out = o;
		}
		public void run() {
			try {
				pipe( in, out );
			} catch ( IOException e ) {
			}
		}
	}
}
