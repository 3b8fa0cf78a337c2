/*
 * Exercises NodeLinkFactoryServer with ten links from one client node over TCP on localhost port
 * 1000, then stops them from both ends. The client waits a second, opens ten NodeLinks to the same
 * remote node, and stops links 5 to 9 after ten seconds. The server records each link passed to
 * nodeLinkConnected, and after four seconds stops the factory and then the first five recorded
 * links.
 */
package com.syrorio.nodelink.test;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;

import java.util.ArrayList;

public class NodeLinkFactoryTest {
	static class Server extends Thread implements NodeLinkFactoryHandler {
		NodeLinkFactoryServer server;
		Object LOCK = new Object();
		/**
		 * Filled by the factory callback and read by run(), so both sides lock LOCK.
		 */
		ArrayList list = new ArrayList();
		public void run() {
			try {
				Node home = new Node("server");
				home.acceptIncomingOn(new TcpEndpoint("localhost", 1000));
				server = new NodeLinkFactoryServer(home, this);
				Thread.sleep(4000);
				server.stop();
				synchronized (LOCK) {
					// With fewer than five recorded links, list.get throws and the exception ends
					// up in the catch below.
					for (int i=0; i<5; i++) {
						System.out.println("Server: stopping nodelink "+i);
						NodeLink nl = (NodeLink)list.get(i);
						nl.stop();
					}
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
		public void nodeLinkConnected(NodeLink nl) {
			System.out.println(System.currentTimeMillis()+": "+nl);
			synchronized (LOCK) {
				list.add(nl);
			}
		}
	}
	static class Client extends Thread{
		public void run() {
			try {
				Thread.sleep(1000);
				Node home = new Node("client");
				Node remote = new Node("clienttarget");
				home.setRemoteNodeAddress(remote, new TcpEndpoint("localhost", 1000));
				ArrayList links = new ArrayList();
				for (int i=0; i<10; i++) {
					NodeLink nl = new NodeLink(home, remote);
					links.add(nl);
					System.out.println(System.currentTimeMillis()+": "+nl);
				}
				Thread.sleep(10000);
				for (int i=5; i<links.size(); i++) {
					System.out.println("Client: stopping nodelink "+i);
					NodeLink nl = (NodeLink)links.get(i);
					nl.stop();
				}
			}
			catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public static void main(String[] args) {
		new Server().start();
		new Client().start();
	}
}
