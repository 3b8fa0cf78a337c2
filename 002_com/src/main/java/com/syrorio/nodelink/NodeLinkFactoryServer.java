package com.syrorio.nodelink;

/**
 * Accepts NodeLinks on a node, on a thread of its own, until stopped, and hands each one to the
 * handler on a new thread.
 */
public class NodeLinkFactoryServer implements Runnable
{
	Node home;
	NodeLinkFactoryHandler handler;
	int reconnectTimeout;
	volatile boolean stopped = false;
	Thread thread;

	public NodeLinkFactoryServer(Node home, NodeLinkFactoryHandler handler)
	{
		this(home, handler, NodeLink.DEFAULT_RECONNECT_TIMEOUT);
	}

	public NodeLinkFactoryServer(Node home, NodeLinkFactoryHandler handler, int reconnectTimeout)
	{
		this.home = home;
		this.handler = handler;
		this.reconnectTimeout = reconnectTimeout;
		thread = new Thread(this, "NodeLinkFactoryServer " + home);
		thread.start();
	}

	public void run()
	{
		InfiniteLoop il = new InfiniteLoop();
		while (!stopped)
		{
			il.LOOP();
			final NodeLink nl;
			try
			{
				nl = new NodeLink(home, NodeLink.DEFAULT_INITIAL_TIMEOUT, reconnectTimeout);
			}
			catch (Exception e)
			{
				// no one asked for a link in time (or we were stopped), wait again
				continue;
			}
			Thread t = new Thread("NodeLinkFactoryServer handler " + nl)
			{
				public void run()
				{
					handler.nodeLinkConnected(nl);
				}
			};
			t.start();
		}
	}

	/**
	 * Accept no more links; links already made stay up.
	 */
	public void stop()
	{
		stopped = true;
		thread.interrupt();
	}
}
