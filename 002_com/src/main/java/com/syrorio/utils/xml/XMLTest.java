/*
 * Benchmark that reads a whole file into memory, then parses it N times with a listener whose
 * callbacks do nothing and prints the elapsed time and throughput. The file is the first argument
 * and N the optional second, 1000 by default.
 */
package com.syrorio.utils.xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.util.HashMap;

public class XMLTest implements XMLParserListener {
  private static final boolean PROFILING =true;
  public void startElement(String tag, HashMap h) throws Exception {}
  public void endElement(String tag) throws Exception {}
  public void startDocument() throws Exception {}
  public void endDocument() throws Exception {}
  public void text(String str) throws Exception {}

  public static void main(String[] args) {
    byte[] xml = null;
    int N = 1000;
    try {
      FileInputStream fin = new FileInputStream(args[0]);
      if (args.length > 1) {
        N = Integer.parseInt(args[1]);
      }
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n = 0;
      while (n != -1) {
        n = fin.read(buf, 0, buf.length);
        if (n > 0) {
          bout.write(buf, 0, n);
        }
      }
      xml = bout.toByteArray();
      fin.close();
      Thread.sleep(1000);
    }
    catch(ArrayIndexOutOfBoundsException e) {
      System.out.println("Usage: XMLTest < file> [count]");
      System.exit(-1);
    }
    catch(Exception e) {
      System.out.println("Usage: XMLTest < file> [count]");
      e.printStackTrace();
      System.exit(-1);
    }
    XMLParserListener blank = new XMLTest();
		if (PROFILING) {
      try {
        ByteArrayInputStream bin = new ByteArrayInputStream(xml);
        long t = System.currentTimeMillis();
        for (int i = 0; i < N; i++) {
          // Rewinds to the start, since a ByteArrayInputStream with no mark set resets to position
          // zero, so each pass parses the full document.
          bin.reset();
          FastXMLParser parser = new FastXMLParser();
          parser.parse(blank,bin);
        }
        t = System.currentTimeMillis() - t;
        System.out.println("super fast parser: " + N + " documents in " + t + "ms");
        // Throughput in kilobytes of 1024 bytes: 2048 bytes times 1000 passes in 2000 ms gives
        // 2,048,000 / 2.0 / 1024 = 1000k per second.
        double bytes = (double) xml.length * N;
        double time = t/1000.0;
        bytes /= time;
        bytes /= 1024;
        System.out.println("super fast parser: " + (int)bytes + "k per second");
      }
      catch (Exception e) {
        e.printStackTrace();
      }
		}
  }
}
