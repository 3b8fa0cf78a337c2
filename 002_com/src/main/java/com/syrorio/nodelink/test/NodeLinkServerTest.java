/*
 * Soak test for NodeLink over HTTP, or TCP when TCP is set, on port 1000, with either side
 * runnable alone. NodeA repeats forever: open a link, send a greeting, DATA bytes and a closing
 * string, wait for a one-byte reply, then stop the link. NodeB accepts links through a
 * NodeLinkFactoryServer, and nodeLinkConnected reads the same sequence back and replies. With
 * KILL_CONNECTION set, both sides randomly set Robustness.BROKEN_UNDERLYING_CONNECTION while data
 * flows.
 */
package com.syrorio.nodelink.test;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.apache.ApacheHttpClientFactory;
import com.syrorio.nodelink.http.DefaultHttpServerFactory;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpSocketHandler;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;

public class NodeLinkServerTest {
	public static boolean TCP = false;
	public static boolean KILL_CONNECTION = true;
	public static int DATA = 500000;
	public static boolean PRINT_DATATRANSFER = true;
	public static String SERVER = "localhost";
	public static boolean USE_APACHE_HTTP_CLIENT = false;
	/**
	 * Passed as the last constructor argument to each client NodeLink and to the
	 * NodeLinkFactoryServer.
	 */
	public static int TIMEOUT = 10000;
	
	static class NodeA extends Thread {
		public void run() {
			try {
				System.out.println("NODEA - CLIENT");
				if (TCP) {
					System.out.println("TCP transport");
				}
				else {
					System.out.println("HTTP transport");
				}
				Node me = new Node();
				Node server = new Node();
				if (TCP) {
					me.setRemoteNodeAddress(server, new TcpEndpoint(SERVER, 1000));					
				}
				else {
					if (USE_APACHE_HTTP_CLIENT) {
						me.setRemoteNodeAddress(server, new HttpEndpoint(new URL("http://"+SERVER+":1000"), new ApacheHttpClientFactory(), new DefaultHttpServerFactory()));
					}
					else {
						me.setRemoteNodeAddress(server, new HttpEndpoint(new URL("http://"+SERVER+":1000")));
					}
				}
				InfiniteLoop il = new InfiniteLoop();
				while (true) {
					il.LOOP();
					System.out.println("NODEA STAR--------------");
					// A fresh link is opened on each pass, and each pass ends with nc.stop().
					NodeLink nc = new NodeLink(me, server, NodeLink.DEFAULT_INITIAL_TIMEOUT, TIMEOUT);
					System.out.println("NODEA READY");
					DataUtils.writeString(nc.getOutputStream(), "Hello World!");
					long t = System.currentTimeMillis();
					OutputStream out = nc.getOutputStream();
					int tot = 0;
					int boundary = 0;
					byte[] dat = new byte[1000];
					// NodeA writes whole 1000-byte blocks and NodeB reads exactly DATA bytes, so
					// any remainder would leave the two counts apart; 500000 gives 500 blocks.
					if (DATA % dat.length != 0) {
						throw new Exception("DATA must be a multiple of 1000 so that the two sides match");
					}
					for (int i=0; i<DATA/dat.length; i++) {
						out.write(dat);
						tot += dat.length;
						// Progress prints when the total first passes each 50000 step, checked
						// after every block: at 1000, then 51000, 101000 and so on.
						if (tot > boundary) {
							if (PRINT_DATATRANSFER) {
								System.out.println("sent "+tot);
							}
							boundary += 50000;
						}
						// About one block in ten sets the broken-connection flag.
						if (KILL_CONNECTION && Math.random() < 0.1) {
							Robustness.BROKEN_UNDERLYING_CONNECTION = true;
						}
					}
					DataUtils.writeString(out, "Goodbye World!");
					try {
						// Waits for NodeB's one-byte reply; an IOException here is only logged,
						// and the timing and stop() still run.
						nc.getInputStream().read(new byte[1]);
					}
					catch (IOException x) {
						System.out.println("Node A stream closed before last read: "+x);
					}
					t = System.currentTimeMillis()-t;
					nc.stop();
					System.out.println("NODE A DONE ("+t+"ms) ("+getDataPerSec(DATA, t)+")");
				}
			}
			catch (Throwable t) {
				// Any other failure exits the process with status 1, which also ends a NodeB
				// thread running in the same process.
				t.printStackTrace();
				t.printStackTrace();
				t.printStackTrace();
				System.exit(1);
			}
		}
	}

	static class NodeB extends Thread implements TcpSocketHandler, NodeLinkFactoryHandler {
		public void run() {
			try {
				System.out.println("NODEB - SERVER");
				if (TCP) {
					System.out.println("TCP transport");
				}
				else {
					System.out.println("HTTP transport");
				}
				Node me = new Node();
				if (TCP) {
					TcpEndpoint ep = new TcpEndpoint("localhost", 1000);
					ep.setAlternateSocketHandler(this);
					me.acceptIncomingOn(ep);					
				}
				else {
					HttpEndpoint ep = new HttpEndpoint(new URL("http://localhost:1000"));
					if (USE_APACHE_HTTP_CLIENT) {
						ep.setHttpClientFactory(new ApacheHttpClientFactory());
					}
					me.acceptIncomingOn(ep);					
				}
				// Accepted links arrive at this object's nodeLinkConnected; run() returns right
				// after creating the factory.
				new NodeLinkFactoryServer(me, this, TIMEOUT);
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		public void nodeLinkConnected(NodeLink nc) {
			try {
				String s = DataUtils.readString(nc.getInputStream());
				System.out.println(s);
				long t = System.currentTimeMillis();
				int boundary = 0;
				int tot = 0;
				InfiniteLoop il = new InfiniteLoop();
				while (tot < DATA) {
					il.LOOP();
					if (KILL_CONNECTION && Math.random() < 0.1) {
						Robustness.BROKEN_UNDERLYING_CONNECTION = true;
					}
					// The buffer never exceeds the bytes still owed, so the read cannot take the
					// start of the closing string: at tot 499500 it asks for 500 bytes, not 1024.
					int n = nc.getInputStream().read(new byte[Math.min(1024, DATA-tot)]);
					if (n > 0) {
						tot += n;
					}
					if (tot > boundary) {
						if (PRINT_DATATRANSFER) {
							System.out.println("received "+tot);
						}
						boundary += 50000;
					}
				}
				// Reads the closing string NodeA writes after the data.
				System.out.println(DataUtils.readNString(nc.getInputStream(), 10000));
				// This single byte releases NodeA's final read.
				nc.getOutputStream().write(1);
				t = System.currentTimeMillis()-t;
				Thread.sleep(500);
				nc.stop();
				System.out.println("NODE B DONE ("+t+"ms) ("+getDataPerSec(DATA, t)+")");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		public boolean incomingSocket(int first4Bytes, Socket sock) {
			System.out.println("UNRECOGNISED INCOMING SOCKET WITH MAGIC "+first4Bytes);
			return false;
		}
	}

	/**
	 * Converts bytes and milliseconds to KiB per second, truncated to two decimals: 500000 bytes
	 * in 2000 ms gives 250000 B/s, then 244.140625, then 24414 after scaling and truncation, and
	 * finally "244.14k/sec".
	 */
	public static String getDataPerSec(double data, double ms) {
		ms/=1000;
		data/=ms;
		data/=1024;
		data*=100;
		data=(long)data;
		data/=100;
		return data+"k/sec";
	}
	public static void main(String[] args) {
		boolean nodea = true;
		boolean nodeb = true;
		// "client" runs only NodeA and any other first argument runs only NodeB; the second
		// argument replaces SERVER, which only NodeA dials, because NodeB always listens on
		// localhost.
		if (args.length >= 1) {
			if (args[0].equalsIgnoreCase("client")) {
				nodeb = false;
			}
			else {
				nodea = false;
			}
		}
		if (args.length >= 2) {
			SERVER = args[1];
		}
		if (nodea) {
			new NodeA().start();
		}
		if (nodeb) {
			new NodeB().start();
		}
	}
}
