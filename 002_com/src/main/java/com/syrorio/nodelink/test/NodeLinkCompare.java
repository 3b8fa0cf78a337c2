/*
 * Measures raw TCP throughput over a plain socket on localhost port 1000, reusing
 * NodeLinkTest.DATA and its rate formatter. NodeA connects, sends a greeting and DATA bytes in
 * 1000-byte blocks, then blocks until NodeB replies with one byte; NodeB accepts, counts incoming
 * bytes up to DATA and sends that byte.
 */
package com.syrorio.nodelink.test;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class NodeLinkCompare {
	static class NodeA extends Thread {
		public void run() {
			try {
				Thread.sleep(500);   // let the server get started
				Socket sock = new Socket("localhost", 1000);
				OutputStream out = sock.getOutputStream();
				DataUtils.writeString(out, "Hello World!");
				long t = System.currentTimeMillis();
				byte[] dat = new byte[1000];
				// Only DATA/1000 whole blocks are sent, while NodeB stops only after counting DATA
				// bytes, so DATA has to be a multiple of 1000.
				for (int i=0; i<NodeLinkTest.DATA/dat.length; i++) {
					out.write(dat);
				}
				// Blocks until NodeB's reply, so t covers delivery and not just buffering into the
				// socket.
				sock.getInputStream().read();
				t = System.currentTimeMillis()-t;
				System.out.println("NODE A DONE ("+t+"ms) ("+NodeLinkTest.getDataPerSec(NodeLinkTest.DATA, t)+")");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	static class NodeB extends Thread {
		public void run() {
			try {
				Socket sock = new ServerSocket(1000).accept();
				InputStream in = sock.getInputStream();
				String s = DataUtils.readString(in);
				System.out.println(s);
				long t = System.currentTimeMillis();
				int tot = 0;
				InfiniteLoop il = new InfiniteLoop();
				while (tot < NodeLinkTest.DATA) {
					il.LOOP();
					int n = in.read(new byte[1024]);
					// The count only grows for positive read results.
					if (n > 0) {
						tot += n;
					}
				}
				sock.getOutputStream().write(1);
				t = System.currentTimeMillis()-t;
				Thread.sleep(100);
				System.out.println("NODE B DONE ("+t+"ms) ("+NodeLinkTest.getDataPerSec(NodeLinkTest.DATA, t)+")");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		new NodeA().start();
		new NodeB().start();
	}
}
