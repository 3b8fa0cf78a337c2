/*
 * Throughput and robustness test of NodeLink over UDP, TCP (optionally through an SSL proxy) or
 * HTTP, chosen by static flags, with server and client threads that can run in one process or
 * apart. main starts CONCURRENCY NodeB readers and then CONCURRENCY NodeA writers, can release
 * them together through DTLOCK, and joins them all. Each NodeA sends a greeting, DATA bytes in
 * K_PER_SEND-kilobyte blocks and a closing string, then waits for a one-byte reply; each NodeB
 * reads that sequence and sends the reply. Optional out-of-band messages and random connection
 * breaks run while data flows.
 */
package com.syrorio.nodelink.test;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodelinkOutOfBandListener;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.apache.ApacheHttpClientFactory;
import com.syrorio.nodelink.http.DefaultHttpServerFactory;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.DefaultSslProxyAuthProvider;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpSocketHandler;
import com.syrorio.nodelink.udp.UdpEndpoint;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

public class NodeLinkTest {
	/**
	 * When set, main moves the ports apart: NodeB listens on 7778 while NodeA dials 7777.
	 */
	public static boolean VIA_NETSIM = false;
	public static boolean UDP = true;
	public static boolean TCP = false;
	public static boolean TCP_SSL_PROXY = false;
	public static boolean KILL_CONNECTION = false;
	public static boolean SEND_OOB_DATA = false;
	/**
	 * Has to be a multiple of the block size K_PER_SEND*1000; 50000000 with 40000-byte blocks
	 * gives 1250 writes.
	 */
	public static int DATA = 50000000;
	public static double K_PER_SEND = 40;
	public static boolean PRINT_DATATRANSFER = false;
	public static String SERVER = "localhost";
	public static String SERVERALTERNATE = "localhost";
	public static boolean USE_APACHE_HTTP_CLIENT = false;
	public static int CONCURRENCY = 1;
	/**
	 * When true, each NodeA connects first and only starts sending after main sets
	 * dataTransferStarted under DTLOCK and notifies.
	 */
	public static boolean SIGNAL_DATATRANSFER_START = true;
	public static Object DTLOCK = new Object();
	static boolean dataTransferStarted = false;
	/**
	 * Above zero, main passes half of it to NodeLink.setMaxUnacknowlegedDataHalf; the default -1
	 * leaves NodeLink's own setting.
	 */
	public static int MAX_DATA_IN_PIPE = -1;
	public static long SIMULATED_LATENCY = -1;
	
	/**
	 * NodeB binds CLIENT_PORT on localhost and NodeA dials SERVER_PORT on SERVER; both are 21000
	 * unless VIA_NETSIM is set.
	 */
	public static int CLIENT_PORT = 21000; 
	public static int SERVER_PORT = 21000;
	
	static class NodeA extends Thread {
		public void run() {
			try {
				System.out.println("NODEA - CLIENT");
				if (UDP) {
					System.out.println("UDP transport");
				}
				else if (TCP) {
					System.out.println("TCP transport");
				}
				else {
					System.out.println("HTTP transport");
				}
				Node me = new Node();
				Node server = new Node();
				if (UDP) {
					me.setRemoteNodeAddress(server, new UdpEndpoint(SERVER, SERVER_PORT));
				}
				else if (TCP) {
					if (TCP_SSL_PROXY) {
						// Reaches SERVERALTERNATE through the local proxy on port 4480 with the
						// given credentials, instead of dialing SERVER directly.
						me.setRemoteNodeAddress(server, new TcpEndpoint(SERVERALTERNATE, SERVER_PORT, "127.0.0.1", 4480, new DefaultSslProxyAuthProvider("test", "PROXY_PASSWORD")));
					}
					else {
						me.setRemoteNodeAddress(server, new TcpEndpoint(SERVER, SERVER_PORT));
					}
				}
				else {
					if (USE_APACHE_HTTP_CLIENT) {
						me.setRemoteNodeAddress(server, new HttpEndpoint(new URL("http://"+SERVER+":"+SERVER_PORT), new ApacheHttpClientFactory(), new DefaultHttpServerFactory()));
					}
					else {
						me.setRemoteNodeAddress(server, new HttpEndpoint(new URL("http://"+SERVER+":"+SERVER_PORT)));
					}
				}
				NodeLink nc = new NodeLink(me, server);
				if (SIGNAL_DATATRANSFER_START) {
					// wait until main signals the start of the transfer
					synchronized(DTLOCK) {
						// The flag is checked before waiting, so a notify that already happened is
						// not missed, and the loop checks it again after each wake-up.
						while (!dataTransferStarted) {
							DTLOCK.wait();
						}
					}
				}
				DataUtils.writeString(nc.getOutputStream(), "Hello World!");
				if (SEND_OOB_DATA) {
					// Two messages with the same key, one of 10000 bytes and one empty, go out
					// before the timed data; NodeB's outOfBandData prints each key with its
					// length.
					nc.sendOutOfBandData("Test out of band data", new byte[10000]);
					nc.sendOutOfBandData("Test out of band data", new byte[0]);
				}
				long t = System.currentTimeMillis();
				OutputStream out = nc.getOutputStream();
				int tot = 0;
				int boundary = 0;
				byte[] dat = new byte[(int)(K_PER_SEND*1000)];
				if (DATA % dat.length != 0) {
					throw new Exception("DATA must be a multiple of 1000 so that the two sides match");
				}
				System.out.println("NODE A WRITING DATA");
				for (int i=0; i<DATA/dat.length; i++) {
					out.write(dat);
					out.flush();
					tot += dat.length;
					// The boundary grows by only 50000 per print, so with 40000-byte blocks it
					// prints at 40000, 80000, 120000 and 160000, skips 200000, and prints at
					// 240000; with SEND_OOB_DATA set, each print also sends a 500-byte out-of-band
					// message.
					if (tot > boundary) {
						if (PRINT_DATATRANSFER) {
							System.out.println("sent "+tot);
						}
						boundary += 50000;
						if (SEND_OOB_DATA) {
							nc.sendOutOfBandData("Test out of band data", new byte[500]);
						}
					}
					// About one block in a hundred sets the broken-connection flag.
					if (KILL_CONNECTION && Math.random() < 0.01) {
						Robustness.BROKEN_UNDERLYING_CONNECTION = true;
					}
				}
				DataUtils.writeString(out, "Goodbye World!");
				// Blocks until NodeB's reply byte, so t covers the whole delivery.
				nc.getInputStream().read();
				t = System.currentTimeMillis()-t;
				// NodeA waits 5 s after the reply before stopping, while NodeB stops 100 ms after
				// sending it.
				Thread.sleep(5000);
				nc.stop();
				System.out.println("NODE A (writing) DONE ("+t+"ms) ("+getDataPerSec(DATA, t)+")");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	/**
	 * All NodeB threads share one server Node, created by whichever thread first finds meserver
	 * null under LOCK; later threads skip the endpoint setup, so only one endpoint is bound to
	 * CLIENT_PORT.
	 */
	static Object LOCK = new Object();
	static Node meserver = null;
	static class NodeB extends Thread implements TcpSocketHandler, NodelinkOutOfBandListener {
		public void run() {
			try {
				System.out.println("NODEB - SERVER");
				if (UDP) {
					System.out.println("UDP transport");
				}
				else if (TCP) {
					System.out.println("TCP transport");
				}
				else {
					System.out.println("HTTP transport");
				}
				synchronized(LOCK) {
					if (meserver == null) {
						meserver = new Node();
						if (UDP) {
							UdpEndpoint ep = new UdpEndpoint("localhost", CLIENT_PORT);
							meserver.acceptIncomingOn(ep);					
						}
						else if (TCP) {
							TcpEndpoint ep = new TcpEndpoint("localhost", CLIENT_PORT);
							ep.setAlternateSocketHandler(this);
							meserver.acceptIncomingOn(ep);					
						}
						else {
							HttpEndpoint ep = new HttpEndpoint(new URL("http://localhost:"+CLIENT_PORT));
							if (USE_APACHE_HTTP_CLIENT) {
								ep.setHttpClientFactory(new ApacheHttpClientFactory());
							}
							meserver.acceptIncomingOn(ep);					
						}
					}
				}
				// Each NodeB still opens its own NodeLink on the shared node, with
				// NodeLink.INFINITE_TIMEOUT and the default reconnect timeout; NodeA threads start
				// at least two seconds later.
				NodeLink nc = new NodeLink(meserver, NodeLink.INFINITE_TIMEOUT, NodeLink.DEFAULT_RECONNECT_TIMEOUT);
				nc.addOutOfBandListener(this);
				System.out.println("NODEB - ready");
				String s = DataUtils.readString(nc.getInputStream());
				System.out.println(s);
				long t = System.currentTimeMillis();
				int boundary = 0;
				int tot = 0;
				InfiniteLoop il = new InfiniteLoop();
				System.out.println("NODE B READING DATA");
				while (tot < DATA) {
					il.LOOP();
					if (KILL_CONNECTION && Math.random() < 0.01) {
						Robustness.BROKEN_UNDERLYING_CONNECTION = true;
					}
					// Reads at most the bytes still owed, so the closing string stays in the
					// stream for readNString: with 600 bytes left it asks for 600 rather than
					// 1024.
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
				System.out.println(DataUtils.readNString(nc.getInputStream(), 10000));
				// The single byte NodeA is waiting for.
				nc.getOutputStream().write(1);
				t = System.currentTimeMillis()-t;
				Thread.sleep(100);
				nc.stop();
				System.out.println("NODE B (reading) DONE ("+t+"ms) ("+getDataPerSec(DATA, t)+")");
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		public boolean incomingSocket(int first4Bytes, Socket sock) {
			System.out.println("UNRECOGNISED INCOMING SOCKET WITH MAGIC "+first4Bytes);
			return false;
		}
		public void outOfBandData(String key, byte[] data) {
			System.out.println("OOB - "+key+" = "+data.length);
		}
	}

	/**
	 * Same conversion as the formatter in NodeLinkServerTest: 50000000 bytes in 10000 ms gives
	 * 5000000 B/s, then 4882.8125 KiB/s, then 488281 after scaling and truncation, and finally
	 * "4882.81k/sec".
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
		NodeLink.VERBOSE_RESEND = true;
		if (VIA_NETSIM) {
			CLIENT_PORT = 7778;
			SERVER_PORT = 7777;
		}
		if (MAX_DATA_IN_PIPE > 0) {
			NodeLink.setMaxUnacknowlegedDataHalf(MAX_DATA_IN_PIPE/2);
		}
		boolean nodea = true;
		boolean nodeb = true;
		// "client" runs only writers and any other first argument runs only readers; the second
		// argument sets SERVER.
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
		ArrayList list = new ArrayList();
		for (int i=0; i<CONCURRENCY; i++) {
			if (nodeb) {
				NodeB nb = new NodeB();
				nb.start();
				list.add(nb);
			}
		}
		// NodeB threads get 2 s to set up before the first NodeA, and each NodeA start is preceded
		// by another 700 ms pause.
		try {Thread.sleep(2000);} catch (Exception e) {}
		for (int i=0; i<CONCURRENCY; i++) {try {Thread.sleep(700);} catch (Exception e) {}
			if (nodea) {
				NodeA na = new NodeA();
				na.start();
				list.add(na);
			}
		}
		if (SIGNAL_DATATRANSFER_START) {
			// After a three-second countdown, the flag is set and notifyAll wakes every NodeA
			// waiting on DTLOCK; this also runs when only NodeB threads were started.
			for (int i=3; i>0; i--) {
				try {Thread.sleep(1000);} catch (Exception e) {}
				System.out.println("Starting data transfer in "+i+"...");
			}
			synchronized (DTLOCK) {
				dataTransferStarted = true;
				DTLOCK.notifyAll();
			}

		}
		// Joins threads in start order: every NodeB first, then every NodeA.
		for (int i=0; i<list.size(); i++) {
			try {
				((Thread)list.get(i)).join();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		System.out.println("--- ALL DONE ---");
		// Once all threads are done, this keeps printing for as long as InfiniteLoop.PREVENTED
		// stays true.
		while (InfiniteLoop.PREVENTED) {
			System.out.println("INFINITE LOOP PREVENTED!!!");
		}
	}
}
