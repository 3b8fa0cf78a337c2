package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.BlockingByteInputStreamHashMap;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

/**
 * A node is a packet switch: it sends packets on numbered conversations to other nodes over the
 * transport of each node's endpoint, and queues the packets it receives per conversation (whoever
 * sent them) until they are read. Packets on conversations that were closed go to the orphan
 * listener instead; packets on conversations never heard of are queued.
 * <p>
 * Packet layout:
 * <pre>
 *   4  conversation
 *   1  1 if data follows, 0 for none
 *      data (bytes)
 *   4  number of out of band entries
 *      name (string), data (bytes) for each
 * </pre>
 */
public class Node
{
	private static final long SEND_RETRY_EVERY = 100;
	private static final long DEFAULT_SEND_TIMEOUT = 10000;

	String uid;

	Object routes_LOCK = new Object();
	HashMap routes = new HashMap();

	BlockingByteInputStreamHashMap queues = new BlockingByteInputStreamHashMap();

	Object conversations_LOCK = new Object();
	HashSet closed = new HashSet();
	HashMap listeners = new HashMap();

	OrphanPacketListener orphans;
	long lastOrphan = 0;

	/**
	 * A node with a new random UID.
	 */
	public Node()
	{
		this(UUID.randomUUID().toString());
	}

	public Node(String uid)
	{
		this.uid = uid;
	}

	public String getUID()
	{
		return uid;
	}

	public String toString()
	{
		return uid;
	}

	public boolean equals(Object o)
	{
		return (o instanceof Node) && ((Node) o).uid.equals(uid);
	}

	public int hashCode()
	{
		return uid.hashCode();
	}

	static class Route
	{
		Endpoint endpoint;
		Transport transport;

		Route(Endpoint endpoint, Transport transport)
		{
			this.endpoint = endpoint;
			this.transport = transport;
		}
	}

	static class Packet
	{
		long received = System.currentTimeMillis();
		byte[] data;

		Packet(byte[] data)
		{
			this.data = data;
		}
	}

	/**
	 * Reach the node through the given endpoint, with a transport of its own.
	 */
	public void setRemoteNodeAddress(Node n, Endpoint ep) throws Exception
	{
		setRemoteNodeAddress(n, ep, ep.newTransport(this));
	}

	/**
	 * Reach the node through an existing transport, as transports do for nodes that connect to them.
	 */
	public void setRemoteNodeAddress(Node n, Endpoint ep, Transport t)
	{
		synchronized (routes_LOCK)
		{
			routes.put(n.getUID(), new Route(ep, t));
		}
	}

	/**
	 * Let other nodes reach this node through the endpoint.
	 */
	public void acceptIncomingOn(Endpoint ep) throws Exception
	{
		ep.newTransport(this).ensureAcceptingOn(ep);
	}

	public void setOrphanPacketListener(OrphanPacketListener l)
	{
		orphans = l;
	}

	public void setConversationOpen(NodeLinkConversation c)
	{
		synchronized (conversations_LOCK)
		{
			closed.remove(c.OBJKEY);
		}
	}

	/**
	 * Drops what is queued for the conversation; its later packets are orphans.
	 */
	public void setConversationClosed(NodeLinkConversation c)
	{
		synchronized (conversations_LOCK)
		{
			closed.add(c.OBJKEY);
			listeners.remove(c.OBJKEY);
		}
		try
		{
			InfiniteLoop il = new InfiniteLoop();
			while (true)
			{
				il.LOOP();
				queues.get(c.OBJKEY, 1);
			}
		}
		catch (InterruptedException e)
		{
			// the queue is empty
		}
	}

	public void sendToSpecific(byte[] data, Node to, NodeLinkConversation c) throws Exception
	{
		sendToSpecific(data, to, c, DEFAULT_SEND_TIMEOUT);
	}

	public void sendToSpecific(byte[] data, Node to, NodeLinkConversation c, long timeout) throws Exception
	{
		sendToSpecific(data, to, c, timeout, null, null, null, false);
	}

	public void sendToSpecific(byte[] data, Node to, NodeLinkConversation c, long timeout, TransportStatusListener l, String[] oobNames, byte[][] oobDatas) throws Exception
	{
		sendToSpecific(data, to, c, timeout, l, oobNames, oobDatas, false);
	}

	/**
	 * Sends a packet, retrying until it goes or the timeout (0 for none) has passed; the listener
	 * is told when sending fails and when it works again.
	 * 
	 * @param data may be null to send only out of band data
	 */
	public void sendToSpecific(byte[] data, Node to, NodeLinkConversation c, long timeout, TransportStatusListener l, String[] oobNames, byte[][] oobDatas,
			boolean rarelyVerifyLiveness) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeInt(bout, c.key);
		DataUtils.writeBoolean(bout, data != null);
		if (data != null) DataUtils.writeBytes(bout, data);
		int oobs = (oobNames == null) ? 0 : oobNames.length;
		DataUtils.writeInt(bout, oobs);
		for (int i = 0; i < oobs; i++)
		{
			DataUtils.writeString(bout, oobNames[i]);
			DataUtils.writeBytes(bout, oobDatas[i]);
		}
		byte[] packet = bout.toByteArray();

		long start = System.currentTimeMillis();
		boolean failed = false;
		InfiniteLoop il = new InfiniteLoop();
		while (true)
		{
			il.LOOP();
			try
			{
				Route route;
				synchronized (routes_LOCK)
				{
					route = (Route) routes.get(to.getUID());
				}
				if (route == null) throw new Exception("No route to node " + to);
				route.transport.sendPacketTo(to, route.endpoint, packet, rarelyVerifyLiveness);
				if (failed && l != null) l.linkOK();
				return;
			}
			catch (Exception e)
			{
				if (!failed && l != null) l.linkDown(e);
				failed = true;
				if (timeout != 0 && System.currentTimeMillis() - start + SEND_RETRY_EVERY > timeout) throw e;
				Thread.sleep(SEND_RETRY_EVERY);
			}
		}
	}

	/**
	 * Waits with no time limit for the next packet on the conversation.
	 */
	public byte[] nextPacketFromSpecific(NodeLinkConversation c)
	{
		return nextPacketFromSpecific(c, 0, null);
	}

	/**
	 * Takes the next packet on the conversation, waiting up to timeout ms (0 for no limit).
	 * Out of band data arriving on the conversation goes to l from now on, if it is a
	 * NodeOutOfBandListener.
	 * 
	 * @return null on timeout, or when the waiting thread is interrupted
	 */
	public byte[] nextPacketFromSpecific(NodeLinkConversation c, long timeout, TransportStatusListener l)
	{
		Packet p = nextQueued(c, timeout, l);
		return p == null ? null : p.data;
	}

	/**
	 * Like nextPacketFromSpecific, but skips packets that were queued more than maxAge ms ago: their
	 * senders have stopped waiting for an answer.
	 */
	public byte[] nextSinglePacketFromSpecific(NodeLinkConversation c, long timeout, long maxAge, TransportStatusListener l)
	{
		long end = System.currentTimeMillis() + timeout;
		InfiniteLoop il = new InfiniteLoop();
		while (true)
		{
			il.LOOP();
			long wait = 0;
			if (timeout != 0)
			{
				wait = end - System.currentTimeMillis();
				if (wait <= 0) return null;
			}
			Packet p = nextQueued(c, wait, l);
			if (p == null) return null;
			if (System.currentTimeMillis() - p.received <= maxAge) return p.data;
		}
	}

	private Packet nextQueued(NodeLinkConversation c, long timeout, TransportStatusListener l)
	{
		if (l != null)
		{
			synchronized (conversations_LOCK)
			{
				listeners.put(c.OBJKEY, l);
			}
		}
		try
		{
			return (Packet) queues.get(c.OBJKEY, timeout);
		}
		catch (InterruptedException e)
		{
			return null;
		}
	}

	/**
	 * Called by transports with each packet they receive. A malformed packet is dropped.
	 */
	public void processPacket(byte[] nodePacket, String fromUID)
	{
		int conv;
		byte[] data = null;
		int oobs;
		String[] oobNames;
		byte[][] oobDatas;
		try
		{
			ByteArrayInputStream bin = new ByteArrayInputStream(nodePacket);
			conv = DataUtils.readInt(bin);
			if (DataUtils.readBoolean(bin)) data = DataUtils.readNBytes(bin, nodePacket.length);
			oobs = DataUtils.readInt(bin);
			if (oobs < 0 || oobs > nodePacket.length) throw new IOException("Bad out of band count " + oobs);
			oobNames = new String[oobs];
			oobDatas = new byte[oobs][];
			for (int i = 0; i < oobs; i++)
			{
				oobNames[i] = DataUtils.readNString(bin, nodePacket.length);
				oobDatas[i] = DataUtils.readNBytes(bin, nodePacket.length);
			}
		}
		catch (IOException e)
		{
			System.out.println("Dropping malformed packet from " + fromUID + " (" + e + ")");
			return;
		}

		String key = Integer.toString(conv);
		boolean isClosed;
		Object l;
		synchronized (conversations_LOCK)
		{
			isClosed = closed.contains(key);
			l = listeners.get(key);
		}

		if (l instanceof NodeOutOfBandListener)
		{
			for (int i = 0; i < oobs; i++)
			{
				((NodeOutOfBandListener) l).outOfBandData(oobNames[i], oobDatas[i]);
			}
		}
		if (data == null) return;

		if (isClosed)
		{
			OrphanPacketListener ol = orphans;
			long now = System.currentTimeMillis();
			if (ol != null && now - lastOrphan >= ol.getMaxRegularityInMs())
			{
				lastOrphan = now;
				ol.processOrphanPacket(data, conv, new Node(fromUID), this);
			}
			return;
		}
		try
		{
			queues.put(key, new Packet(data));
		}
		catch (InterruptedException e)
		{
			// the transport is shutting down
		}
	}
}
