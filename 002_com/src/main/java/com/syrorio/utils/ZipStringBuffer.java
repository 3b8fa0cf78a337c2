/*
 * Holds a growing character sequence as gzip-compressed blocks of fixed size plus an uncompressed
 * tail. Every append goes to the tail StringBuffer. Once the tail exceeds CHUNK_SIZE, updateChunks
 * cuts exactly CHUNK_SIZE characters off its front into a new Chunk and compresses it, so every
 * chunk has the same length and a position maps to a chunk by division. Reads decompress chunks on
 * demand: charAt keeps the chunk it last used expanded, and substring expands and recompresses
 * each chunk it touches.
 */
package com.syrorio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Replacement for java.lang.StringBuffer that reduces memory usage by
 * compressing and splitting the string into blocks, decompressing each as they
 * are needed.
 */

public class ZipStringBuffer {
	/**
	 * Self-test: builds one million pseudo-random printable ASCII chars (seed 0, so every run is
	 * the same) and checks StringBuffer and ZipStringBuffer against them. It then compares
	 * substrings and finally appends to each class until it fails. Any mismatch prints its
	 * position and ends the process.
	 */
	public static void main(String[] argv) {
		// create random byte data, with non-printable bytes replaced by
		// spaces.

		byte[] dat = new byte[1000000];
		Random r = new Random(0);
		r.nextBytes(dat);

		for (int i = 0; i < dat.length; i++) {
			if (dat[i] < 32 || dat[i] > 126)
				dat[i] = 32;
		}

		// Straight basic StringBuffer test

		StringBuffer buf = new StringBuffer();

		Debugger.start("SB append");
		for (int i = 0; i < dat.length; i++) {
			buf.append((char) dat[i]);
		}
		System.out.println(Debugger.finish("SB append"));

		Debugger.start("SB checking");
		if (buf.length() != dat.length) {
			System.out.println("unequal length");
			System.exit(0);
		}

		for (int i = 0; i < dat.length; i++) {
			if (buf.charAt(i) != (char) dat[i]) {
				System.out.println("mismatch at " + i + " " + buf.charAt(i) + " " + dat[i]);
				System.exit(0);
			}
		}
		System.out.println(Debugger.finish("SB checking"));

		// Basic ZipStringBuffer test

		ZipStringBuffer zbuf = new ZipStringBuffer(10000);

		Debugger.start("ZBUF append");
		for (int i = 0; i < dat.length; i++) {
			zbuf.append((char) dat[i]);
		}
		System.out.println(Debugger.finish("ZBUF append"));

		// With a chunk size of 10000 the million chars end as 99 compressed chunks and a tail of
		// exactly 10000, since a chunk is split off only when the tail goes above CHUNK_SIZE.
		System.out.println(zbuf.length() + " -> " + zbuf.compressedLength());

		Debugger.start("ZBUF checking");
		if (zbuf.length() != dat.length) {
			System.out.println("unequal length");
			System.exit(0);
		}

		for (int i = 0; i < dat.length; i++) {
			if (zbuf.charAt(i) != (char) dat[i]) {
				System.out.println("mismatch in zbuf at " + i + " " + zbuf.charAt(i) + " " + dat[i]);
				System.exit(0);
			}
		}
		System.out.println(Debugger.finish("ZBUF checking"));

		Debugger.start("ZBUF checking");
		String s = zbuf.toString();
		for (int i = 0; i < dat.length; i++) {
			if (s.charAt(i) != (char) dat[i]) {
				System.out.println("mismatch in string at " + i + " " + s.charAt(i) + " " + dat[i]);
				System.exit(0);
			}
		}
		System.out.println(Debugger.finish("ZBUF checking"));

		Debugger.start("ZBUF checking");
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try {
			zbuf.toStream(bout);
		} catch (Exception e) {
			e.printStackTrace();
		}
		s = new String(bout.toByteArray());
		for (int i = 0; i < dat.length; i++) {
			if (s.charAt(i) != (char) dat[i]) {
				System.out.println("mismatch in stream at " + i + " " + s.charAt(i) + " " + dat[i]);
				System.exit(0);
			}
		}
		System.out.println(Debugger.finish("ZBUF checking"));

		if (!buf.substring(0).equals(zbuf.substring(0))) {
			System.out.println("substring mismatch - 0 " + buf.substring(0).length() + " " + zbuf.substring(0).length());
		}

		if (!buf.substring(55000).equals(zbuf.substring(55000))) {
			System.out.println("substring mismatch - 55k");
		}

		if (!buf.substring(0, buf.length()).equals(zbuf.substring(0, zbuf.length()))) {
			System.out.println("substring mismatch - 0,len ");
		}
		if (!buf.substring(55000, buf.length()).equals(zbuf.substring(55000, zbuf.length()))) {
			System.out.println("substring mismatch - 55k,len ");
		}

		// Ranges around 30000 and 60000 place their ends just before, on and after chunk
		// boundaries, which are multiples of 10000.
		for (int i = -10; i < 11; i++) {
			if (!buf.substring(0, 60000 + i).equals(zbuf.substring(0, 60000 + i))) {
				System.out.println("substring mismatch - 0,60k " + i);
			}
			if (!buf.substring(30000 + i, 60000 + i).equals(zbuf.substring(30000 + i, 60000 + i))) {
				System.out.println("substring mismatch - 30k,60k " + i);
			}
			if (!buf.substring(60000 + i).equals(zbuf.substring(60000 + i))) {
				System.out.println("substring mismatch - 60k,len " + i);
			}
		}

		// Running out of memory test

		long mem = 0;
		// Catching Throwable lets each append loop run until an error such as OutOfMemoryError,
		// then report how many chars it had taken.
		try {
			StringBuffer sb = new StringBuffer();
			for (;;) {
				char c = (char) r.nextInt();
				if (c < 32 || c > 126)
					c = 32;
				sb.append(c);
				mem++;
			}
		} catch (Throwable t) {
			System.out.println("StringBuffer managed " + mem / 1024 + "k");

			mem = 0;
			try {
				long lim = 1024000;
				ZipStringBuffer sb = new ZipStringBuffer(50000);
				for (;;) {
					char c = (char) r.nextInt();
					if (c < 32 || c > 126)
						c = 32;
					sb.append(c);
					mem++;
					// Progress is printed once per 1024000 chars, on one line rewritten with a
					// carriage return.
					if (mem > lim) {
						System.out.print("\rZipStringBuffer managed " + mem / 1024 + "k so far -> " + (sb.compressedLength() / 1024) + "k");
						lim += 1024000;
					}
				}

			} catch (Throwable t2) {
				System.out.println("ZipStringBuffer managed \t" + mem / 1024 + "k");

			}
		}
	}

	/////////////////////////////////

	private int CHUNK_SIZE = 1024 * 10; // default chunk size in characters.

	/**
	 * Compressed Chunks in order; each holds exactly CHUNK_SIZE chars.
	 */
	ArrayList chunks = new ArrayList();
	/**
	 * The chunk charAt last expanded; it starts as a placeholder with no data, whose shrink does
	 * nothing.
	 */
	Chunk openChunk = new Chunk(null);
	/**
	 * Uncompressed chars after the last chunk; updateChunks keeps it at most CHUNK_SIZE long.
	 */
	StringBuffer tail = new StringBuffer();
	int complen = 0; // length of compressed data

	public ZipStringBuffer() {
	}

	public ZipStringBuffer(String val) {
		append(val);
	}

	/**
	 * With useZip false the tail can never exceed CHUNK_SIZE, so no chunk is ever made and
	 * everything stays in the tail.
	 */
	public ZipStringBuffer(boolean useZip) {
		if (!useZip)
			CHUNK_SIZE = Integer.MAX_VALUE;
	}

	/**
	 * ZipStringBuffer which splits itself into multiple compressed chunks of the
	 * data. Chunk sizes below 1k are raised to 1k.
	 */

	public ZipStringBuffer(int chunk_size) {
		CHUNK_SIZE = chunk_size;
		if (CHUNK_SIZE < 1024)
			CHUNK_SIZE = 1024;
	}

	/**
	 * Mixes units: compressed bytes of the chunks plus uncompressed chars of the tail.
	 */
	public int compressedLength() {
		return complen + tail.length();
	}

	public int length() {
		// Holds because every chunk has exactly CHUNK_SIZE chars: 3 chunks of 1024 and a tail of
		// 10 give 3082.
		return chunks.size() * CHUNK_SIZE + tail.length();
	}

	private void updateChunks() {
		// Uses > rather than >=, so after an append the tail keeps between 1 and CHUNK_SIZE chars;
		// one large append can split off several chunks.
		while (tail.length() > CHUNK_SIZE) {
			String buf = tail.substring(0, CHUNK_SIZE);
			tail.delete(0, CHUNK_SIZE);
			addChunk(new StringBuffer(buf));
		}
	}

	private void addChunk(StringBuffer sb) {
		Chunk chunk = new Chunk(sb);
		// complen is read after shrink, since only compressing sets dat.
		chunk.shrink(); // close the chunk by compressing
		chunks.add(chunk);
		complen += chunk.dat.length;
	}

	public ZipStringBuffer append(Object o) {
		tail.append(o);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(String o) {
		tail.append(o);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(int c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(double c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(float c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(long c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(byte c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(boolean c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(char c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(char[] c) {
		tail.append(c);
		updateChunks();
		return this;
	}

	public ZipStringBuffer append(char[] c, int offset, int len) {
		tail.append(c, offset, len);
		updateChunks();
		return this;
	}

	public char charAt(int n) {
		// With CHUNK_SIZE 10000, n = 25000 gives chunk 2, offset 5000; an index past the last
		// chunk addresses the tail.
		int index = n / CHUNK_SIZE;
		int offset = n % CHUNK_SIZE;
		if (index >= chunks.size()) {
			return tail.charAt(offset);
		}

		Chunk chunk = (Chunk) chunks.get(index);
		// Recompresses the chunk charAt opened last before switching, so scans such as indexOf and
		// lastIndexOf decompress each chunk once rather than once per char.
		if (chunk != openChunk) {
			openChunk.shrink();
			openChunk = chunk;
		}
		chunk.grow();
		return chunk.sb.charAt(offset);
	}

	public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin) {
		String s = substring(srcBegin, srcEnd);
		s.getChars(0, s.length(), dst, dstBegin);
	}

	public String substring(int begin) {
		return substring(begin, length());
	}

	public String substring(int begin, int end) {
		// An empty range returns early; otherwise end-1 below would address the char before begin.
		if (begin == end){
			return "";			
		}
		
		StringBuffer sb;

		int s_index = begin / CHUNK_SIZE;
		int s_offset = begin % CHUNK_SIZE;
		// end is exclusive. With CHUNK_SIZE 10000, begin 29990 and end 59990: chunk 2 from offset
		// 9990 gives 10 chars, chunks 3 and 4 give 20000, and chunk 5 up to offset 9989 gives
		// 9990, 30000 in all.
		int f_index = (end-1) / CHUNK_SIZE;
		int f_offset = (end-1) % CHUNK_SIZE;

		// The whole range lies in the tail, which never exceeds CHUNK_SIZE, so both offsets index
		// it directly.
		if (s_index >= chunks.size()) {
			return tail.substring(s_offset, f_offset + 1);
		}

		// range lies inside a single compressed chunk
		if (s_index == f_index) {
			Chunk chunk = (Chunk) chunks.get(s_index);
			chunk.grow();
			String result = chunk.sb.substring(s_offset, f_offset + 1);
			chunk.shrink();
			return result;
		}

		sb = new StringBuffer();

		Chunk chunk = (Chunk) chunks.get(s_index);
		chunk.grow();
		sb.append(chunk.sb.substring(s_offset));
		chunk.shrink();

		for (int i = s_index + 1; i < f_index; i++) {
			chunk = (Chunk) chunks.get(i);
			chunk.grow();
			sb.append(chunk.sb.toString());
			chunk.shrink();
		}

		// The last char may fall in the tail rather than in a chunk.
		if (f_index >= chunks.size()) {
			sb.append(tail.substring(0, f_offset + 1));
		} else {
			chunk = (Chunk) chunks.get(f_index);
			chunk.grow();
			sb.append(chunk.sb.substring(0, f_offset + 1));
			chunk.shrink();
		}

		return sb.toString();
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < chunks.size(); i++) {
			Chunk chunk = (Chunk) chunks.get(i);
			chunk.grow();
			sb.append(chunk.sb.toString());
		}
		sb.append(tail.toString());
		return sb.toString();
	}

	public void toStream(OutputStream out) throws IOException {
		// Uses the platform default charset; one writer for all chunks, so a surrogate pair
		// split by a chunk edge is encoded whole.
		Writer w = new OutputStreamWriter(out);
		for (int i = 0; i < chunks.size(); i++) {
			Chunk chunk = (Chunk) chunks.get(i);
			chunk.grow();

			w.write(chunk.sb.toString());
		}
		w.write(tail.toString());
		w.flush();
	}

	public int indexOf(char c, int index) {
		// Returns -1 when c does not occur at or after index.
		for (; index < length(); index++) {
			if (charAt(index) == c)
				return index;
		}
		return -1;
	}

	public int lastIndexOf(char c) {
		for (int index = length() - 1; index >= 0; index--) {
			if (charAt(index) == c)
				return index;
		}
		return -1;
	}

	/////////////////////////////////

	class Chunk {
		boolean compressed = true;
		StringBuffer sb;
		byte[] dat;

		public Chunk(StringBuffer sb) {
			this.sb = sb;
		}

		void shrink() {
			if (sb == null)
				return; // already compressed
			try {
				// Two bytes per char, so every char (a lone half of a surrogate pair too) comes
				// back from grow() as it was.
				ByteBuffer bb = ByteBuffer.allocate(sb.length() * 2);
				// Stores each char as two bytes in ByteBuffer's default big-endian order, then
				// gzips them into dat before sb is released.
				bb.asCharBuffer().append(sb);
				dat = compress(bb.array());
			} catch (Exception e) {
				e.printStackTrace();
			}
			sb = null;
		}

		void grow() {
			if (dat == null)
				return; // already decompressed
			try {
				// Reverses shrink by reading the decompressed bytes back as chars in the same byte
				// order.
				sb = new StringBuffer(ByteBuffer.wrap(decompress(dat)).asCharBuffer());
			} catch (Exception e) {
				e.printStackTrace();
			}
			dat = null;
		}
	}

	private byte[] compress(byte[] dat) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		GZIPOutputStream gzout = new GZIPOutputStream(bout);
		gzout.write(dat, 0, dat.length);
		// finish writes the gzip trailer before the bytes are taken; without it the compressed
		// data would be incomplete.
		gzout.finish();
		gzout.close();
		return bout.toByteArray();
	}

	private byte[] decompress(byte[] dat) throws IOException {
		ByteArrayInputStream bin = new ByteArrayInputStream(dat);
		GZIPInputStream gzin = new GZIPInputStream(bin);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int n = 0;
		byte[] buf = new byte[1024];
		// Reads until the stream reports its end with -1; a read that returns 0 bytes just loops
		// again.
		while (n != -1) {
			n = gzin.read(buf, 0, 1024);
			if (n > 0)
				bout.write(buf, 0, n);
		}
		return bout.toByteArray();
	}

}
