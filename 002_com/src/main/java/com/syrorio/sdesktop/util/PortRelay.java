package com.syrorio.sdesktop.util;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;

/**
 * The relayed connections of a session's port redirections, carried over the port redirection
 * channel as PORT_OPEN, PORT_DATA, PORT_CLOSE and PORT_RESET. Each side has one: it accepts on its
 * own loopback ports and tells the other side, and connects for what the other side accepted.
 */
public class PortRelay implements MSG
{
	static final int CHUNK = 16 * 1024;
	static final Object END = new Object();

	MessageWriter out;
	boolean technician;
	int next_id;
	Hashtable connections = new Hashtable();
	Hashtable listeners = new Hashtable();
	Hashtable targets = new Hashtable();

	/**
	 * @param technician true on the technician's side: then it connects only to the targets set
	 * with setTarget, never where the other side asks
	 */
	public PortRelay(MessageWriter out, boolean technician)
	{
		this.out = out;
		this.technician = technician;
		next_id = technician ? 0 : 1;
	}

	/**
	 * Accepts connections on localport of this machine's loopback address; each is carried to
	 * host:port as the other side sees it.
	 */
	public void listen(long UID, int localport, String host, int port) throws IOException
	{
		ServerSocket ss = new ServerSocket(localport, 50, InetAddress.getLoopbackAddress());
		Listener l = new Listener(UID, ss, host, port);
		Listener old = (Listener) listeners.put(Long.valueOf(UID), l);
		if (old != null)
		{
			old.close();
		}
		l.start();
	}

	public void unlisten(long UID)
	{
		Listener l = (Listener) listeners.remove(Long.valueOf(UID));
		if (l != null)
		{
			l.close();
		}
	}

	/**
	 * Connections the other side accepts for UID go to host:port from here.
	 */
	public void setTarget(long UID, String host, int port)
	{
		targets.put(Long.valueOf(UID), new Object[] {host, Integer.valueOf(port)});
	}

	/**
	 * @return false when UID had no target
	 */
	public boolean removeTarget(long UID)
	{
		return targets.remove(Long.valueOf(UID)) != null;
	}

	/**
	 * Acts on a connection message from the other side.
	 * @return false when m is not one
	 */
	public boolean handle(Message m)
	{
		int type = m.getType();
		if (type == PORT_OPEN)
		{
			Long UID = (Long) m.get(0);
			String host = (String) m.get(1);
			int port = ((Integer) m.get(2)).intValue();
			Integer id = (Integer) m.get(3);
			if (technician)
			{
				Object[] target = (Object[]) targets.get(UID);
				if (target == null)
				{
					send(PORT_RESET, id, null);
					return true;
				}
				host = (String) target[0];
				port = ((Integer) target[1]).intValue();
			}
			Connection c = new Connection(id, null, host, port);
			connections.put(id, c);
			c.start();
		}
		else if (type == PORT_DATA || type == PORT_CLOSE)
		{
			Connection c = (Connection) connections.get(m.get(0));
			if (c != null)
			{
				c.queue(type == PORT_DATA ? m.get(1) : END);
			}
		}
		else if (type == PORT_RESET)
		{
			Connection c = (Connection) connections.get(m.get(0));
			if (c != null)
			{
				c.drop(false);
			}
		}
		else
		{
			return false;
		}
		return true;
	}

	/**
	 * Stops listening and drops every connection.
	 */
	public void closeAll()
	{
		ArrayList l = new ArrayList(listeners.keySet());
		for (int i = 0; i < l.size(); i++)
		{
			unlisten(((Long) l.get(i)).longValue());
		}
		l = new ArrayList(connections.values());
		for (int i = 0; i < l.size(); i++)
		{
			((Connection) l.get(i)).drop(false);
		}
	}

	synchronized Integer nextID()
	{
		Integer id = Integer.valueOf(next_id);
		next_id += 2;
		return id;
	}

	boolean send(int type, Integer id, byte[] data)
	{
		Message m = new Message(type);
		m.append(id);
		if (data != null)
		{
			m.append(data);
		}
		try
		{
			out.write(m);
			return true;
		}
		catch (IOException e)
		{
			return false;
		}
	}

	class Listener extends Thread
	{
		Long UID;
		ServerSocket ss;
		String host;
		int port;

		Listener(long UID, ServerSocket ss, String host, int port)
		{
			super("PortRelay listener " + ss.getLocalPort());
			setDaemon(true);
			this.UID = Long.valueOf(UID);
			this.ss = ss;
			this.host = host;
			this.port = port;
		}

		public void run()
		{
			try
			{
				while (true)
				{
					Socket s = ss.accept();
					Integer id = nextID();
					Connection c = new Connection(id, s, host, port);
					connections.put(id, c);

					Message m = new Message(PORT_OPEN);
					m.append(UID);
					m.append(host);
					m.append(Integer.valueOf(port));
					m.append(id);
					try
					{
						out.write(m);
					}
					catch (IOException e)
					{
						c.drop(false);
						throw e;
					}
					c.start();
				}
			}
			catch (IOException e)
			{
				close();
			}
		}

		void close()
		{
			try
			{
				ss.close();
			}
			catch (IOException e)
			{}
		}
	}

	/**
	 * One relayed connection. This thread connects when needed and writes what the other side
	 * sends; a second one reads the socket.
	 */
	class Connection extends Thread
	{
		Integer id;
		Socket socket;
		String host;
		int port;
		LinkedList queue = new LinkedList();
		boolean read_done = false;
		boolean write_done = false;
		boolean dropped = false;

		Connection(Integer id, Socket socket, String host, int port)
		{
			super("PortRelay connection " + id);
			setDaemon(true);
			this.id = id;
			this.socket = socket;
			this.host = host;
			this.port = port;
		}

		void queue(Object o)
		{
			synchronized (queue)
			{
				queue.add(o);
				queue.notifyAll();
			}
		}

		public void run()
		{
			try
			{
				if (socket == null)
				{
					Socket s = new Socket(host, port);
					synchronized (this)
					{
						if (dropped)
						{
							s.close();
							return;
						}
						socket = s;
					}
				}
				socket.setTcpNoDelay(true);
				new Thread("PortRelay reader " + id)
				{
					public void run()
					{
						readSocket();
					}
				}.start();

				OutputStream sout = socket.getOutputStream();
				while (true)
				{
					Object o;
					synchronized (queue)
					{
						while (queue.size() == 0 && !dropped)
						{
							queue.wait();
						}
						if (dropped)
						{
							return;
						}
						o = queue.removeFirst();
					}
					if (o == END)
					{
						socket.shutdownOutput();
						ended(false);
						return;
					}
					sout.write((byte[]) o);
					sout.flush();
				}
			}
			catch (Exception e)
			{
				drop(true);
			}
		}

		void readSocket()
		{
			try
			{
				InputStream sin = socket.getInputStream();
				byte[] buf = new byte[CHUNK];
				int n;
				while ((n = sin.read(buf)) != -1)
				{
					byte[] data = new byte[n];
					System.arraycopy(buf, 0, data, 0, n);
					if (!send(PORT_DATA, id, data))
					{
						throw new IOException("Channel closed");
					}
				}
				send(PORT_CLOSE, id, null);
				ended(true);
			}
			catch (IOException e)
			{
				drop(true);
			}
		}

		synchronized void ended(boolean reading)
		{
			if (reading)
			{
				read_done = true;
			}
			else
			{
				write_done = true;
			}
			if (read_done && write_done)
			{
				drop(false);
			}
		}

		/**
		 * @param tell true to tell the other side the connection is gone
		 */
		void drop(boolean tell)
		{
			synchronized (this)
			{
				if (dropped)
				{
					return;
				}
				dropped = true;
			}
			connections.remove(id);
			if (tell && !(read_done && write_done))
			{
				send(PORT_RESET, id, null);
			}
			try
			{
				if (socket != null)
				{
					socket.close();
				}
			}
			catch (IOException e)
			{}
			synchronized (queue)
			{
				queue.notifyAll();
			}
		}
	}
}
