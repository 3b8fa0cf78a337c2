package stubs;

import com.syrorio.nodelink.utils.DataUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Base64;

/**
 * Stand-in for an HTTP proxy that tunnels with CONNECT and asks for basic authentication (what
 * NodeLinkTest's TCP_SSL_PROXY mode goes through). It listens on loopback only and tunnels to
 * loopback addresses only.
 * <p>
 * Usage: ConnectProxy [port [user password]], by default 4480, test, PROXY_PASSWORD.
 */
public class ConnectProxy extends Thread
{
	ServerSocket ssock;
	String credentials;

	public ConnectProxy(ServerSocket ssock, String user, String password) throws Exception
	{
		this.ssock = ssock;
		this.credentials = Base64.getEncoder().encodeToString((user + ":" + password).getBytes("UTF-8"));
		setName("ConnectProxy");
		setDaemon(true);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 4480;
		String user = args.length > 2 ? args[1] : "test";
		String password = args.length > 2 ? args[2] : "PROXY_PASSWORD";
		ServerSocket ssock = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		System.out.println("CONNECT proxy on " + ssock.getLocalSocketAddress() + " for user " + user);
		ConnectProxy proxy = new ConnectProxy(ssock, user, password);
		proxy.start();
		proxy.join();
	}

	public void run()
	{
		while (!ssock.isClosed())
		{
			try
			{
				final Socket client = ssock.accept();
				Thread t = new Thread("ConnectProxy client")
				{
					public void run()
					{
						serve(client);
					}
				};
				t.setDaemon(true);
				t.start();
			}
			catch (Exception e)
			{
				System.out.println("ConnectProxy: " + e);
			}
		}
	}

	void serve(Socket client)
	{
		try
		{
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			String request = new String(DataUtils.readLine(in), "UTF-8");
			boolean authorized = false;
			String line = new String(DataUtils.readLine(in), "UTF-8");
			while (line.trim().length() > 0)
			{
				int colon = line.indexOf(':');
				if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authorization"))
				{
					String[] value = line.substring(colon + 1).trim().split(" +");
					authorized = value.length == 2 && value[0].equalsIgnoreCase("basic") && value[1].equals(credentials);
				}
				line = new String(DataUtils.readLine(in), "UTF-8");
			}
			String[] words = request.split(" ");
			if (words.length < 2 || !words[0].equals("CONNECT"))
			{
				answer(out, "405 Method Not Allowed", "");
				return;
			}
			if (!authorized)
			{
				System.out.println("ConnectProxy: asking " + client.getRemoteSocketAddress() + " to log in");
				answer(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"proxy\"\r\n");
				return;
			}
			int colon = words[1].lastIndexOf(':');
			InetAddress host = InetAddress.getByName(words[1].substring(0, colon));
			if (!host.isLoopbackAddress())
			{
				answer(out, "403 Forbidden", "");
				return;
			}
			Socket server;
			try
			{
				server = new Socket(host, Integer.parseInt(words[1].substring(colon + 1)));
			}
			catch (Exception e)
			{
				answer(out, "502 Bad Gateway", "");
				return;
			}
			System.out.println("ConnectProxy: tunnel " + client.getRemoteSocketAddress() + " to " + words[1]);
			out.write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes("UTF-8"));
			out.flush();
			pipe(server.getInputStream(), out, client, server);
			pipe(in, server.getOutputStream(), client, server);
		}
		catch (Exception e)
		{
			close(client, null);
		}
	}

	/**
	 * Answers with a status and a short body, then closes the connection.
	 */
	void answer(OutputStream out, String status, String headers) throws Exception
	{
		byte[] body = (status + "\r\n").getBytes("UTF-8");
		out.write(("HTTP/1.0 " + status + "\r\n" + headers + "Content-Length: " + body.length + "\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		out.close();
	}

	/**
	 * Copies one direction of a tunnel until either side closes, then closes both.
	 */
	static void pipe(final InputStream in, final OutputStream out, final Socket a, final Socket b)
	{
		Thread t = new Thread("ConnectProxy pipe")
		{
			public void run()
			{
				byte[] buf = new byte[16384];
				try
				{
					int n;
					while ((n = in.read(buf)) != -1)
					{
						out.write(buf, 0, n);
						out.flush();
					}
				}
				catch (Exception e)
				{
				}
				close(a, b);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	static void close(Socket a, Socket b)
	{
		try
		{
			a.close();
		}
		catch (Exception e)
		{
		}
		try
		{
			if (b != null) b.close();
		}
		catch (Exception e)
		{
		}
	}
}
