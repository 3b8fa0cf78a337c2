/*
 * Stand-in for the relay server (a host, not part of this program) that gateways, customers and
 * technicians connect to. It listens on loopback only. It serves the gateway's HTTP:
 *   GET .../version             the version it serves (the "version" setting, else this build's)
 *   GET .../machine<n>-<time>?machine=<name>&inuse=<0|1|2>&version=<v>
 *                               ConnectionRequired:<id> the first time a machine the "machines"
 *                               setting lists polls, ConnectionNotRequired:<poll> otherwise
 *   GET .../jars                the names of the jars it serves, one a line (for AutoUpdater)
 *   GET .../jars/<name>         one of those jars
 *   GET /branding/logo32.png, /branding/logo.png
 *                               the logos that brand the technician's windows (the files of that
 *                               name in the "branding" folder, else the stock ones on its class path)
 * HTTP/1.1 with keep-alive: a connection serves requests until the client closes it or asks to;
 * clients are told to keep an idle connection for 120 s.
 * Settings, as name=value arguments or as system properties standin.<name>:
 *   port      TCP port (default 18765; 0 picks a free one)
 *   machines  machine names, comma separated, that get ConnectionRequired (default none)
 *   poll      the wait in ms told to the other machines (default 3000)
 *   version   the version it reports (default com.syrorio.VersionUtil's)
 *   jars      the jar files it serves, separated by the path separator (default the jars on its
 *             own class path)
 *   branding  a folder holding the branding files it serves (default none: the stock logos)
 * incomingSocket takes a socket whose first four bytes are already read, so that a NodeLink
 * TcpEndpoint can hand it the sockets that are not its own.
 * On the same port it accepts NodeLinks (the TcpEndpoint hands it the HTTP sockets) and relays
 * sessions. Each link starts with the plain login of SHelpNodelinkConnector: role, session id,
 * name. A customer is answered at once with the evaluation uses counted so far, this one
 * included (the stand-in grants no licence, so the technician's side waits out the evaluation
 * count); a technician waits up to 60 s for a customer of the same id and is answered 0, or -1
 * when none came. Then the bytes of the two links are relayed both ways until either link ends.
 */
package stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;

import com.syrorio.VersionUtil;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryHandler;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.tcp.TcpSocketHandler;
import com.syrorio.nodelink.tcp.TcpTransport;
import com.syrorio.shelp.util.SHelpNodelinkConnector;

public class StandInServer
{
	static final int KEEP_ALIVE_S = 120;

	static final int TECHNICIAN_WAIT_MS = 60000;

	private int port;
	private TcpEndpoint endpoint;
	private TcpTransport transport;
	private NodeLinkFactoryServer links;
	private HashMap waiting = new HashMap();
	private ArrayList relayed = new ArrayList();
	private int evaluationUses = 0;
	private boolean closed = false;
	private HashSet machines = new HashSet();
	private HashSet served = new HashSet();
	private int poll;
	private String version;
	private File[] jars;
	private String branding;
	private SecureRandom random = new SecureRandom();
	private int connections = 0;

	public static void main(String[] args) throws Exception
	{
		Properties settings = new Properties();
		for (int i = 0; i < args.length; i++)
		{
			int eq = args[i].indexOf('=');
			if (eq == -1)
			{
				System.out.println("Settings are name=value: port, machines, poll, version, jars");
				return;
			}
			settings.setProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		new StandInServer(settings).run();
	}

	public StandInServer(Properties settings) throws IOException
	{
		int port = Integer.parseInt(setting(settings, "port", "18765"));
		String[] names = setting(settings, "machines", "").split(",");
		for (int i = 0; i < names.length; i++)
		{
			if (names[i].trim().length() > 0)
			{
				machines.add(names[i].trim());
			}
		}
		poll = Integer.parseInt(setting(settings, "poll", "3000"));
		branding = setting(settings, "branding", null);
		version = setting(settings, "version", VersionUtil.getVersion());
		String[] paths = setting(settings, "jars", System.getProperty("java.class.path")).split(File.pathSeparator);
		ArrayList list = new ArrayList();
		for (int i = 0; i < paths.length; i++)
		{
			File f = new File(paths[i]);
			if (f.getName().endsWith(".jar") && f.isFile())
			{
				list.add(f);
			}
		}
		jars = (File[]) list.toArray(new File[list.size()]);
		if (port == 0)
		{
			ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			port = free.getLocalPort();
			free.close();
		}
		this.port = port;
		Node home = new Node();
		endpoint = new TcpEndpoint(InetAddress.getLoopbackAddress().getHostAddress(), port);
		endpoint.setBindIp(InetAddress.getLoopbackAddress().getHostAddress());
		endpoint.setAlternateSocketHandler(new TcpSocketHandler()
		{
			public boolean incomingSocket(int first4Bytes, Socket sock) throws Exception
			{
				try
				{
					return StandInServer.this.incomingSocket(first4Bytes, sock);
				}
				finally
				{
					sock.close();
				}
			}
		});
		transport = new TcpTransport(home, 10000);
		try
		{
			transport.ensureAcceptingOn(endpoint);
		}
		catch (Exception e)
		{
			throw new IOException("Cannot listen on " + endpoint + ": " + e, e);
		}
		links = new NodeLinkFactoryServer(home, new NodeLinkFactoryHandler()
		{
			public void nodeLinkConnected(NodeLink nl)
			{
				session(nl);
			}
		});
		System.out.println("Stand-in server on 127.0.0.1:" + getPort() + ", version " + version + ", jars " + list
				+ ", ConnectionRequired for " + machines);
	}

	private static String setting(Properties settings, String name, String def)
	{
		return settings.getProperty(name, System.getProperty("standin." + name, def));
	}

	public int getPort()
	{
		return port;
	}

	/** Serves (on the threads the constructor started) until closed. */
	public synchronized void run()
	{
		while (!closed)
		{
			try
			{
				wait();
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}

	/** Stops listening and ends the sessions it relays. */
	public void close() throws IOException
	{
		links.stop();
		try
		{
			transport.stopAcceptingOn(endpoint);
		}
		catch (Exception e)
		{
			throw new IOException(e.toString(), e);
		}
		synchronized (relayed)
		{
			for (int i = 0; i < relayed.size(); i++)
			{
				((NodeLink) relayed.get(i)).stop();
			}
		}
		synchronized (this)
		{
			closed = true;
			notifyAll();
		}
	}

	static class Party
	{
		NodeLink nl;
		String role;
		String id;
		String name;

		Party(NodeLink nl, String[] login)
		{
			this.nl = nl;
			role = login[0];
			id = login[1];
			name = login[2];
		}

		boolean isTechnician()
		{
			return role.equals(SHelpNodelinkConnector.ROLE_TECHNICIAN);
		}

		public String toString()
		{
			return (isTechnician() ? "technician " : "customer ") + name;
		}
	}

	/** One link: its login, then the relay once the other side of its session is there. */
	void session(NodeLink nl)
	{
		Party p;
		try
		{
			p = new Party(nl, SHelpNodelinkConnector.readLogin(nl.getInputStream()));
			if (p.role.equals(SHelpNodelinkConnector.ROLE_CUSTOMER))
			{
				int uses;
				synchronized (this)
				{
					uses = ++evaluationUses;
				}
				SHelpNodelinkConnector.answerLogin(nl.getOutputStream(), uses);
			}
			else if (!p.isTechnician())
			{
				SHelpNodelinkConnector.answerLogin(nl.getOutputStream(), -1);
				throw new IOException("unknown role " + p.role);
			}
		}
		catch (IOException e)
		{
			System.out.println("[relay] login refused: " + e.getMessage());
			nl.stop();
			return;
		}
		System.out.println("[relay] session " + p.id + ": " + p + " logged in");
		Party other = null;
		synchronized (waiting)
		{
			ArrayList list = (ArrayList) waiting.get((p.isTechnician() ? SHelpNodelinkConnector.ROLE_CUSTOMER : SHelpNodelinkConnector.ROLE_TECHNICIAN) + " " + p.id);
			while (other == null && list != null && list.size() > 0)
			{
				other = (Party) list.remove(0);
				if (!other.nl.isAlive())
				{
					other = null;
				}
			}
			if (other == null)
			{
				list = (ArrayList) waiting.get(p.role + " " + p.id);
				if (list == null)
				{
					list = new ArrayList();
					waiting.put(p.role + " " + p.id, list);
				}
				list.add(p);
			}
		}
		if (other != null)
		{
			relay(p.isTechnician() ? p : other, p.isTechnician() ? other : p);
		}
		else if (p.isTechnician())
		{
			try
			{
				Thread.sleep(TECHNICIAN_WAIT_MS);
			}
			catch (InterruptedException e)
			{
			}
			synchronized (waiting)
			{
				if (!((ArrayList) waiting.get(p.role + " " + p.id)).remove(p))
				{
					return;
				}
			}
			System.out.println("[relay] session " + p.id + ": no customer came for " + p);
			try
			{
				SHelpNodelinkConnector.answerLogin(nl.getOutputStream(), -1);
				for (int i = 0; i < 100 && nl.isAlive(); i++)
				{
					Thread.sleep(100); // until the technician, having read the answer, ends the link
				}
			}
			catch (Exception e)
			{
			}
			nl.stop();
		}
	}

	void relay(Party technician, Party customer)
	{
		synchronized (relayed)
		{
			relayed.add(technician.nl);
			relayed.add(customer.nl);
		}
		try
		{
			SHelpNodelinkConnector.answerLogin(technician.nl.getOutputStream(), 0);
		}
		catch (IOException e)
		{
		}
		System.out.println("[relay] session " + technician.id + ": relaying " + technician + " <-> " + customer);
		pump(technician, customer);
		pump(customer, technician);
	}

	/** Copies what from sends to to; when from's link ends, to's link ends too. */
	void pump(final Party from, final Party to)
	{
		new Thread("StandInServer relay from " + from)
		{
			public void run()
			{
				byte[] buf = new byte[65536];
				long total = 0;
				try
				{
					InputStream in = from.nl.getInputStream();
					OutputStream out = to.nl.getOutputStream();
					for (int n = in.read(buf); n != -1; n = in.read(buf))
					{
						out.write(buf, 0, n);
						out.flush();
						total += n;
					}
				}
				catch (IOException e)
				{
				}
				try
				{
					to.nl.flushAllBuffers(5000);
				}
				catch (InterruptedException e)
				{
				}
				from.nl.stop();
				to.nl.stop();
				synchronized (relayed)
				{
					relayed.remove(from.nl);
				}
				System.out.println("[relay] session " + from.id + ": " + from + " left after sending " + total + " bytes");
			}
		}.start();
	}

	/**
	 * Serves HTTP requests on the socket until the client closes it or asks to close.
	 * first4Bytes are the first bytes of the connection, already read, big-endian.
	 */
	public boolean incomingSocket(int first4Bytes, Socket sock) throws IOException
	{
		byte[] first = { (byte) (first4Bytes >>> 24), (byte) (first4Bytes >>> 16), (byte) (first4Bytes >>> 8), (byte) first4Bytes };
		InputStream in = new BufferedInputStream(new SequenceInputStream(new ByteArrayInputStream(first), sock.getInputStream()));
		OutputStream out = sock.getOutputStream();
		int n;
		synchronized (this)
		{
			n = ++connections;
		}
		System.out.println("[" + n + "] connection from " + sock.getRemoteSocketAddress());
		while (true)
		{
			String request = readLine(in);
			if (request == null || request.length() == 0)
			{
				return true;
			}
			boolean keepAlive = request.endsWith("HTTP/1.1");
			long length = 0;
			for (String h = readLine(in); h != null && h.length() > 0; h = readLine(in))
			{
				String lc = h.toLowerCase();
				if (lc.startsWith("content-length:"))
				{
					length = Long.parseLong(lc.substring(15).trim());
				}
				else if (lc.startsWith("connection:"))
				{
					keepAlive = lc.indexOf("keep-alive") != -1;
				}
			}
			in.skipNBytes(length);
			String[] parts = request.split(" ");
			String target = parts.length > 1 ? parts[1] : "/";
			respond(n, parts[0], target, out, keepAlive);
			if (!keepAlive)
			{
				return true;
			}
		}
	}

	private void respond(int n, String method, String target, OutputStream out, boolean keepAlive) throws IOException
	{
		String path = target;
		String query = "";
		int q = target.indexOf('?');
		if (q != -1)
		{
			path = target.substring(0, q);
			query = target.substring(q + 1);
		}
		String last = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		byte[] body;
		if (!method.equals("GET"))
		{
			status = 405;
			body = "Only GET".getBytes("UTF-8");
		}
		else if (last.equals("version"))
		{
			body = version.getBytes("UTF-8");
		}
		else if (last.startsWith("machine"))
		{
			String machine = param(query, "machine");
			String answer;
			synchronized (this)
			{
				if (machines.contains(machine) && served.add(machine))
				{
					answer = "ConnectionRequired:" + Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
				}
				else
				{
					answer = "ConnectionNotRequired:" + poll;
				}
			}
			System.out.println("[" + n + "] poll from " + machine + " (inuse=" + param(query, "inuse") + ", version="
					+ param(query, "version") + "): " + answer);
			body = answer.getBytes("UTF-8");
		}
		else if (path.endsWith("/jars"))
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < jars.length; i++)
			{
				sb.append(jars[i].getName()).append('\n');
			}
			body = sb.toString().getBytes("UTF-8");
		}
		else if (path.endsWith("/jars/" + last) && jar(URLDecoder.decode(last, "UTF-8")) != null)
		{
			File jar = jar(URLDecoder.decode(last, "UTF-8"));
			body = Files.readAllBytes(jar.toPath());
		}
		else if (path.equals("/branding/" + last) && branding(last) != null)
		{
			body = branding(last);
		}
		else
		{
			status = 404;
			body = ("Not found: " + path).getBytes("UTF-8");
		}
		if (!last.startsWith("machine"))
		{
			System.out.println("[" + n + "] " + method + " " + target + ": " + status);
		}
		StringBuffer head = new StringBuffer();
		head.append("HTTP/1.1 ").append(status).append(status == 200 ? " OK" : status == 404 ? " Not Found" : " Method Not Allowed").append("\r\n");
		head.append("Content-Type: ").append(last.endsWith(".jar") ? "application/java-archive" : last.endsWith(".png") ? "image/png" : "text/plain; charset=UTF-8").append("\r\n");
		head.append("Content-Length: ").append(body.length).append("\r\n");
		// without a Keep-Alive timeout the JDK's client drops a connection idle for 5 s
		head.append(keepAlive ? "Connection: keep-alive\r\nKeep-Alive: timeout=" + KEEP_ALIVE_S + "\r\n" : "Connection: close\r\n");
		head.append("\r\n");
		out.write(head.toString().getBytes("ISO-8859-1"));
		out.write(body);
		out.flush();
	}

	private File jar(String name)
	{
		for (int i = 0; i < jars.length; i++)
		{
			if (jars[i].getName().equals(name))
			{
				return jars[i];
			}
		}
		return null;
	}

	/** The branding file of that name, or null when there is none */
	private byte[] branding(String name) throws IOException
	{
		String stock = name.equals("logo32.png") ? "SH_Blue_32x32.png" : name.equals("logo.png") ? "SH_Blue_256x256.png" : null;
		if (stock == null)
		{
			return null;
		}
		if (branding != null)
		{
			File f = new File(branding, name);
			return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
		}
		InputStream in = StandInServer.class.getResourceAsStream("/images/logos/logo/" + stock);
		if (in == null)
		{
			return null;
		}
		try
		{
			return in.readAllBytes();
		}
		finally
		{
			in.close();
		}
	}

	private static String param(String query, String name) throws IOException
	{
		String[] pairs = query.split("&");
		for (int i = 0; i < pairs.length; i++)
		{
			if (pairs[i].startsWith(name + "="))
			{
				return URLDecoder.decode(pairs[i].substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	/** One line of the request head without its line end; null at the end of the stream */
	private static String readLine(InputStream in) throws IOException
	{
		StringBuffer sb = new StringBuffer();
		int c = in.read();
		if (c == -1)
		{
			return null;
		}
		while (c != -1 && c != '\n')
		{
			if (c != '\r')
			{
				sb.append((char) c);
			}
			c = in.read();
		}
		return sb.toString();
	}
}
