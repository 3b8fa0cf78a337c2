/*
 * Converts byte arrays to and from the gzip format entirely in memory; the shared instance behind
 * the static helpers holds no state.
 */
package com.syrorio.utils.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class GZIPer
{
	public static final GZIPer zipper = new GZIPer();

	public static byte[] s_compress(byte[] dat)throws IOException
	{
		return zipper.compress(dat);
	}

	public static byte[] s_decompress(byte[] dat)throws IOException
	{
		return zipper.decompress(dat);
	}


	public byte[] compress(byte[] dat)throws IOException
	{
    ByteArrayOutputStream bout = new ByteArrayOutputStream();

		GZIPOutputStream gzout = new GZIPOutputStream(bout);
		gzout.write(dat,0,dat.length);
		// finish writes the remaining compressed data and the gzip trailer into bout, so
		// toByteArray afterwards sees the complete stream.
		gzout.finish();
		gzout.close();
    
    return bout.toByteArray();

	}

	public byte[] decompress(byte[] dat)throws IOException
	{
    ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		GZIPInputStream gzin = new GZIPInputStream(bin);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		
		byte[] buf = new byte[1024];
		int n=0;

		//Gulp and gobble of the data until the stream runs out
		while( n != -1 )
		{
			// Reads in 1024-byte chunks; the n > 0 check keeps the final -1 from being passed to
			// write.
			n = gzin.read(buf,0,1024);
			if( n > 0 ) {
				bout.write(buf,0,n);
			}
		}

		return bout.toByteArray();

	}

}
