/*
 * Compresses a byte array into an in-memory zip archive holding a single entry, and decompresses
 * by reading the first entry's data back. The static helpers go through one shared instance, so
 * calling setLevel on it changes the level for every s_compress caller.
 */
package com.syrorio.utils.zip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

//Interface to java.util.zip DEFLATEr methods.

public class DEFLATEer {
	public static final DEFLATEer zipper = new DEFLATEer();

	public static int DEFAULT = java.util.zip.Deflater.DEFAULT_COMPRESSION;
	public static int LOW = java.util.zip.Deflater.BEST_SPEED;
	public static int HIGH = java.util.zip.Deflater.BEST_COMPRESSION;

	/**
	 * -1 is the value of Deflater.DEFAULT_COMPRESSION.
	 */
	int level = -1; 	//Default compression level

	public void setLevel(int level) {
		this.level = level;
	}

	public static byte[] s_compress(byte[] dat) throws IOException {
		return zipper.compress(dat);
	}

	public static byte[] s_decompress(byte[] dat) throws IOException {
		return zipper.decompress(dat);
	}

	public byte[] compress(byte[] dat) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(bout);
		zout.setLevel(level);
		zout.putNextEntry( new ZipEntry("x") );
		zout.write(dat, 0, dat.length );
		zout.closeEntry();
		// finish writes the archive's trailing directory, which must be in bout before toByteArray
		// is called.
		zout.finish();
		zout.close();
		return bout.toByteArray();

	}

	public byte[] decompress(byte[] dat) throws IOException {

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    ByteArrayInputStream bin = new ByteArrayInputStream( dat );


    ZipInputStream zin = new ZipInputStream(bin);
    // Positions the stream at the first entry's data; read then returns -1 at the end of that
    // entry.
    zin.getNextEntry();
    byte[] buf = new byte[1024];
    int n = 0;
    while( n != -1 ) {
      n = zin.read( buf, 0, 1024 );
      if( n > 0 ) {
        bout.write( buf, 0, n );
      }
    }
		return bout.toByteArray();
	}


}
