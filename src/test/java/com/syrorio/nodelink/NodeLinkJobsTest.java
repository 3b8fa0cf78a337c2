package com.syrorio.nodelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.udp.UdpEndpoint;
import com.syrorio.nodelink.ui.NodeLinkStatusPanel;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;

/**
 * The link layer's jobs as the test programs run them (NodeTest, NodeLinkTest over UDP and TCP,
 * NodeLinkFactoryTest), on free loopback ports with little data.
 */
public class NodeLinkJobsTest
{
	static int freeTcpPort() throws Exception
	{
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		return port;
	}

	static byte[] pattern(int n)
	{
		byte[] dat = new byte[n];
		for (int i = 0; i < n; i++)
			dat[i] = (byte) (i * 7 + i / 251);
		return dat;
	}

	/** Node B's side of NodeLinkTest: read a greeting and the data, answer one byte. */
	static class Reader extends Thread
	{
		Node node;
		int size;
		String greeting;
		byte[] got;
		Throwable failed;

		Reader(Node node, int size)
		{
			this.node = node;
			this.size = size;
			start();
		}

		public void run()
		{
			try
			{
				NodeLink nl = new NodeLink(node, 5000, 10000);
				InputStream in = nl.getInputStream();
				greeting = DataUtils.readString(in);
				got = DataUtils.readBytes(in, size);
				nl.getOutputStream().write(1);
				nl.flushAllBuffers(2000);
				Thread.sleep(200);
				nl.stop();
			}
			catch (Throwable t)
			{
				failed = t;
			}
		}
	}

	/** Node A's side: returns the link, still up, after the answer byte came back. */
	static NodeLink writeTo(Node me, Node server, byte[] data) throws Exception
	{
		NodeLink nl = new NodeLink(me, server, 5000, 10000);
		OutputStream out = nl.getOutputStream();
		DataUtils.writeString(out, "Hello World!");
		out.write(data);
		assertEquals(1, nl.getInputStream().read());
		return nl;
	}

	static void transfer(Endpoint serverEp, Endpoint clientEp) throws Exception
	{
		Node server = new Node();
		server.acceptIncomingOn(serverEp);
		Reader b = new Reader(server, 200000);
		Node me = new Node();
		Node target = new Node();
		me.setRemoteNodeAddress(target, clientEp);
		byte[] data = pattern(200000);
		NodeLinkStatusPanel status = new NodeLinkStatusPanel();
		NodeLink a = writeTo(me, target, data);
		a.addLinkStatusListener(status);
		assertTrue(status.ok);
		b.join(10000);
		assertEquals(null, b.failed);
		assertEquals("Hello World!", b.greeting);
		assertArrayEquals(data, b.got);
		a.stop();
		for (int i = 0; i < 100 && !status.dead; i++)
			Thread.sleep(20);
		assertTrue(status.dead);
	}

	@Test(timeout = 20000)
	public void linkMovesDataOverTcp() throws Exception
	{
		int port = freeTcpPort();
		transfer(new TcpEndpoint("localhost", port), new TcpEndpoint("localhost", port));
	}

	@Test(timeout = 20000)
	public void linkMovesDataOverUdp() throws Exception
	{
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		transfer(new UdpEndpoint("localhost", port), new UdpEndpoint("127.0.0.1", port));
	}

	@Test(timeout = 30000)
	public void aUdpLinkGoesOnAfterItsClientSocketFails() throws Exception
	{
		DatagramSocket s = new DatagramSocket(0);
		int port = s.getLocalPort();
		s.close();
		final Node server = new Node();
		server.acceptIncomingOn(new UdpEndpoint("localhost", port));
		Node me = new Node();
		Node target = new Node();
		me.setRemoteNodeAddress(target, new UdpEndpoint("127.0.0.1", port));
		final NodeLink[] b = new NodeLink[1];
		Thread accept = new Thread()
		{
			public void run()
			{
				try
				{
					b[0] = new NodeLink(server, 5000, 10000);
				}
				catch (Exception e)
				{
				}
			}
		};
		accept.start();
		NodeLink a = new NodeLink(me, target, 5000, 10000);
		accept.join(5000);
		a.getOutputStream().write(1);
		assertEquals(1, b[0].getInputStream().read());
		// the client's socket fails under its reader
		Object transport = ((Node.Route) me.routes.get(target.getUID())).transport;
		Field socks = transport.getClass().getDeclaredField("socks");
		socks.setAccessible(true);
		((DatagramSocket) ((HashMap) socks.get(transport)).get(target.getUID())).close();
		byte[] data = pattern(1000);
		a.getOutputStream().write(data);
		assertArrayEquals(data, DataUtils.readBytes(b[0].getInputStream(), data.length));
		b[0].getOutputStream().write(data);
		assertArrayEquals(data, DataUtils.readBytes(a.getInputStream(), data.length));
		a.stop();
	}

	@Test(timeout = 20000)
	public void packetsWaitOnAConversationNobodyOpenedAndRepliesFindTheSender() throws Exception
	{
		int port = freeTcpPort();
		Node b = new Node();
		b.acceptIncomingOn(new TcpEndpoint("127.0.0.1", port));
		Node a = new Node("ANY RANDOM NODE");
		Node theServer = new Node("THE SERVER");
		a.setRemoteNodeAddress(theServer, new TcpEndpoint("127.0.0.1", port));
		NodeLinkConversation c = new NodeLinkConversation(12345);
		for (int i = 0; i < 3; i++)
			a.sendToSpecific(new byte[] { (byte) i }, theServer, c);
		for (int i = 0; i < 3; i++)
			assertArrayEquals(new byte[] { (byte) i }, b.nextPacketFromSpecific(c, 5000, null));
		b.sendToSpecific("Hi there!".getBytes(), new Node("ANY RANDOM NODE"), c);
		assertEquals("Hi there!", new String(a.nextPacketFromSpecific(c, 5000, null)));
		assertEquals(null, a.nextPacketFromSpecific(c, 100, null));
		// the server breaks its socket and can only wait for the client to connect again
		Robustness.BROKEN_UNDERLYING_CONNECTION = true;
		b.sendToSpecific("Still there?".getBytes(), new Node("ANY RANDOM NODE"), c, 2000);
		assertEquals("Still there?", new String(a.nextPacketFromSpecific(c, 5000, null)));
	}

	@Test(timeout = 20000)
	public void factoryHandsOverLinksUntilStopped() throws Exception
	{
		int port = freeTcpPort();
		Node home = new Node("server");
		home.acceptIncomingOn(new TcpEndpoint("localhost", port));
		final ArrayList links = new ArrayList();
		NodeLinkFactoryServer factory = new NodeLinkFactoryServer(home, new NodeLinkFactoryHandler()
		{
			public void nodeLinkConnected(NodeLink nl)
			{
				synchronized (links)
				{
					links.add(nl);
				}
			}
		});
		Node client = new Node("client");
		Node remote = new Node("clienttarget");
		client.setRemoteNodeAddress(remote, new TcpEndpoint("localhost", port));
		NodeLink[] mine = new NodeLink[3];
		for (int i = 0; i < 3; i++)
			mine[i] = new NodeLink(client, remote, 5000, 10000);
		factory.stop();
		Thread.sleep(300);
		synchronized (links)
		{
			assertEquals(3, links.size());
			assertTrue(((NodeLink) links.get(0)).isAlive());
		}
		try
		{
			new NodeLink(client, remote, 500, 1000);
			assertTrue("a stopped factory must not answer", false);
		}
		catch (Exception e)
		{
			assertEquals("No one is responding", e.getMessage());
		}
		for (int i = 0; i < 3; i++)
		{
			mine[i].stop();
			((NodeLink) links.get(i)).stop();
		}
	}
}
