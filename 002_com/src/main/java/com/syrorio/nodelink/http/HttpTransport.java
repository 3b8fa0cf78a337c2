package com.syrorio.nodelink.http;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Exchanges packets over HTTP. A client POSTs each packet to the server's URL, and keeps one poll
 * request open at a time, which the server answers with the packets it holds for that client (or
 * with none after POLL_HOLD ms).
 * <p>
 * Request body: 4 MAGIC_NODELINK, sending node (string), 1 poll flag, packet (bytes) unless a poll.
 * <br>
 * Answer body: 4 number of packets, packet (bytes) for each.
 */
public class HttpTransport implements Transport
{
	private static final int MAGIC_NODELINK = 0x4E444C4B;
	/** How long the server holds a poll that has nothing to answer with */
	private static final int POLL_HOLD = 10000;
	/** A client that has not polled for this long is taken to be gone */
	private static final int CLIENT_GONE_AFTER = 2 * POLL_HOLD;
	private static final int SEND_TIMEOUT = 15000;

	Node mynode;
	String node;
	HttpEndpoint serverEndpoint;

	Object LOCK = new Object();
	HashMap outboxes = new HashMap();
	HashMap pollers = new HashMap();

	public HttpTransport(Node selfnode)
	{
		this.mynode = selfnode;
		this.node = selfnode.getUID();
	}

	public void sendPacketTo(Node target, Endpoint ep, byte[] data, boolean rarelyVerifyLiveness) throws Exception
	{
		HttpEndpoint et = (HttpEndpoint) ep;
		if (Robustness.BROKEN_UNDERLYING_CONNECTION)
		{
			Robustness.BROKEN_UNDERLYING_CONNECTION = false;
			throw new Exception("Robustness breaking the HTTP connection");
		}
		if (et.isServerEndpoint())
		{
			Outbox box;
			synchronized (LOCK)
			{
				box = (Outbox) outboxes.get(target.getUID());
			}
			if (box == null) throw new Exception("Waiting for client to poll");
			box.add(data);
			return;
		}

		synchronized (LOCK)
		{
			if (!pollers.containsKey(target.getUID()))
			{
				Poller p = new Poller(target, et);
				pollers.put(target.getUID(), p);
				p.start();
			}
		}
		post(target, et, false, data, SEND_TIMEOUT);
	}

	/**
	 * POSTs to the endpoint and hands the packets of the answer to the node as coming from the
	 * target (whatever the server calls itself).
	 */
	private void post(Node target, HttpEndpoint et, boolean poll, byte[] data, int timeout) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataUtils.writeInt(out, MAGIC_NODELINK);
		DataUtils.writeString(out, node);
		DataUtils.writeBoolean(out, poll);
		if (!poll) DataUtils.writeBytes(out, data);
		byte[] back = et.clientFactory.post(et.url, out.toByteArray(), timeout);

		ByteArrayInputStream in = new ByteArrayInputStream(back);
		int n = DataUtils.readInt(in);
		for (int i = 0; i < n; i++)
		{
			mynode.processPacket(DataUtils.readNBytes(in, 10000000), target.getUID());
		}
	}

	public void ensureAcceptingOn(Endpoint ee) throws Exception
	{
		HttpEndpoint e = (HttpEndpoint) ee;
		e.setIsServerEndpoint(true);
		serverEndpoint = e;
		int port = e.url.getPort() == -1 ? e.url.getDefaultPort() : e.url.getPort();
		e.serverFactory.startServer(port, this);
	}

	/**
	 * Answers one request made to the server; called by the server factory.
	 */
	public byte[] handleRequest(byte[] body) throws Exception
	{
		ByteArrayInputStream in = new ByteArrayInputStream(body);
		if (DataUtils.readInt(in) != MAGIC_NODELINK) throw new Exception("Not a NodeLink request");
		String fromnode = DataUtils.readNString(in, 100000);
		boolean poll = DataUtils.readBoolean(in);

		Outbox box;
		synchronized (LOCK)
		{
			box = (Outbox) outboxes.get(fromnode);
			if (box == null)
			{
				box = new Outbox();
				outboxes.put(fromnode, box);
				mynode.setRemoteNodeAddress(new Node(fromnode), serverEndpoint, this);
			}
		}
		if (poll)
		{
			return box.take(POLL_HOLD);
		}
		mynode.processPacket(DataUtils.readNBytes(in, 10000000), fromnode);
		return new byte[4];
	}

	/**
	 * The packets waiting for one client's next poll.
	 */
	static class Outbox
	{
		LinkedList packets = new LinkedList();
		int polling = 0;
		long lastPoll = System.currentTimeMillis();

		synchronized void add(byte[] data) throws Exception
		{
			if (polling == 0 && System.currentTimeMillis() - lastPoll > CLIENT_GONE_AFTER)
			{
				throw new Exception("Waiting for client to poll");
			}
			packets.add(data);
			notifyAll();
		}

		synchronized byte[] take(long hold) throws IOException, InterruptedException
		{
			polling++;
			try
			{
				if (packets.size() == 0) wait(hold);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				DataUtils.writeInt(out, packets.size());
				while (packets.size() > 0)
				{
					DataUtils.writeBytes(out, (byte[]) packets.removeFirst());
				}
				return out.toByteArray();
			}
			finally
			{
				polling--;
				lastPoll = System.currentTimeMillis();
			}
		}
	}

	/**
	 * Keeps a poll open to one server, for as long as the program runs.
	 */
	class Poller extends Thread
	{
		Node target;
		HttpEndpoint et;

		Poller(Node target, HttpEndpoint et)
		{
			this.target = target;
			this.et = et;
			setName("HttpTransport$Poller");
			setDaemon(true);
			setPriority(Thread.MAX_PRIORITY);
		}

		public void run()
		{
			InfiniteLoop il = new InfiniteLoop();
			while (true)
			{
				il.LOOP();
				try
				{
					post(target, et, true, null, POLL_HOLD + SEND_TIMEOUT);
				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException x)
					{
					}
				}
			}
		}
	}
}
