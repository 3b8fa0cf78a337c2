package com.syrorio.nodelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.IOException;

import org.junit.Test;

/**
 * NodeLink over Node when packets go missing or come out of order, when a link is stopped, and
 * when packets come for a closed conversation.
 */
public class NodeLinkFaultsTest
{
	/** Hands packets straight to the peer node; may lose the 3rd big packet and swap the 5th and 6th. */
	static class Wire implements Endpoint, Transport
	{
		Node peer;
		String from;
		boolean faulty;
		volatile boolean down;
		int big = 0;
		byte[] held;

		Wire(Node peer, String from, boolean faulty)
		{
			this.peer = peer;
			this.from = from;
			this.faulty = faulty;
		}

		public Transport newTransport(Node n)
		{
			return this;
		}

		public void ensureAcceptingOn(Endpoint e)
		{
		}

		public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarely)
		{
			if (down) throw new IllegalStateException("The wire is down");
			byte[] late = null;
			synchronized (this)
			{
				if (faulty && data.length > 1000)
				{
					big++;
					if (big == 3) return;
					if (big == 5)
					{
						held = data;
						return;
					}
					if (big == 6) late = held;
				}
			}
			peer.processPacket(data, from);
			if (late != null) peer.processPacket(late, from);
		}
	}

	Wire toServer;

	NodeLink[] connect(boolean faulty) throws Exception
	{
		final Node server = new Node("server");
		Node client = new Node("client");
		Node target = new Node("target");
		toServer = new Wire(server, "client", faulty);
		client.setRemoteNodeAddress(target, toServer);
		server.setRemoteNodeAddress(client, new Wire(client, "target", false));
		final NodeLink[] links = new NodeLink[2];
		Thread accept = new Thread()
		{
			public void run()
			{
				try
				{
					links[1] = new NodeLink(server, 5000, 10000);
				}
				catch (Exception e)
				{
				}
			}
		};
		accept.start();
		links[0] = new NodeLink(client, target, 5000, 10000);
		accept.join(5000);
		return links;
	}

	@Test(timeout = 20000)
	public void lostAndReorderedPacketsAreResentInOrder() throws Exception
	{
		NodeLink[] links = connect(true);
		byte[] data = NodeLinkJobsTest.pattern(400000);
		links[0].getOutputStream().write(data);
		assertArrayEquals(data, DataUtils.readBytes(links[1].getInputStream(), data.length));
		assertTrue(toServer.big > 6);
		links[0].stop();
	}

	@Test(timeout = 20000)
	public void dataSentDuringAnOutageShorterThanTheReconnectTimeoutGoesThroughAfterIt() throws Exception
	{
		NodeLink[] links = connect(false);
		toServer.down = true;
		byte[] data = NodeLinkJobsTest.pattern(1000);
		links[0].getOutputStream().write(data);
		// a data send gives up after 2 s, the link only after 10 s
		Thread.sleep(3000);
		toServer.down = false;
		assertTrue(links[0].isAlive());
		assertArrayEquals(data, DataUtils.readBytes(links[1].getInputStream(), data.length));
		links[0].stop();
	}

	@Test(timeout = 20000)
	public void stoppingALinkEndsItOnBothSides() throws Exception
	{
		NodeLink[] links = connect(false);
		final String[] dead = new String[1];
		links[1].addLinkStatusListener(new NodeLinkStatusListener()
		{
			public void linkDown(Throwable reason)
			{
			}

			public void linkOK()
			{
			}

			public void linkDead(String msg)
			{
				dead[0] = msg;
			}
		});
		links[0].stop();
		try
		{
			links[1].getInputStream().read();
			assertTrue("read must fail on a stopped link", false);
		}
		catch (IOException e)
		{
			assertEquals("The channel was terminated from the remote side", e.getMessage());
		}
		assertFalse(links[1].isAlive());
		assertTrue(links[1].wasGracefullyTerminated());
		for (int i = 0; i < 100 && dead[0] == null; i++)
			Thread.sleep(20);
		assertEquals("The channel was terminated from the remote side", dead[0]);
		try
		{
			links[0].getOutputStream().write(1);
			assertTrue("write must fail on a stopped link", false);
		}
		catch (IOException e)
		{
		}
	}

	@Test(timeout = 20000)
	public void packetsForAClosedConversationGoToTheOrphanListenerAtMostOncePerPeriod() throws Exception
	{
		Node n = new Node();
		final int[] orphans = new int[1];
		n.setOrphanPacketListener(new OrphanPacketListener()
		{
			public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy)
			{
				orphans[0]++;
				assertEquals(7, conv);
				assertEquals(new Node("far"), fromNode);
			}

			public long getMaxRegularityInMs()
			{
				return 60000;
			}
		});
		Node far = new Node("far");
		far.setRemoteNodeAddress(n, new Wire(n, "far", false));
		NodeLinkConversation c = new NodeLinkConversation(7);
		n.setConversationOpen(c);
		far.sendToSpecific(new byte[1], n, c);
		n.setConversationClosed(c);
		far.sendToSpecific(new byte[2], n, c);
		far.sendToSpecific(new byte[3], n, c);
		assertEquals(1, orphans[0]);
		n.setConversationOpen(c);
		far.sendToSpecific(new byte[4], n, c);
		assertEquals(4, n.nextPacketFromSpecific(c, 1000, null).length);
	}
}
