package com.syrorio.nodelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.nodelink.apache.ApacheHttpClientFactory;
import com.syrorio.nodelink.http.DefaultHttpServerFactory;
import com.syrorio.nodelink.http.HttpEndpoint;
import com.syrorio.nodelink.tcp.DefaultSslProxyAuthProvider;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.junit.Test;

import stubs.ConnectProxy;

/**
 * NodeLinkTest's and NodeLinkServerTest's other transports: HTTP with either client, TCP through a
 * CONNECT proxy, and SslToTcp's TCP disguised as SSL.
 */
public class NodeLinkTransportsTest
{
	@Test(timeout = 20000)
	public void linkMovesDataOverHttp() throws Exception
	{
		URL url = new URL("http://localhost:" + NodeLinkJobsTest.freeTcpPort());
		NodeLinkJobsTest.transfer(new HttpEndpoint(url), new HttpEndpoint(url));
	}

	@Test(timeout = 20000)
	public void factoryServesLinksOverHttpToTheApacheClient() throws Exception
	{
		URL url = new URL("http://localhost:" + NodeLinkJobsTest.freeTcpPort());
		Node home = new Node();
		home.acceptIncomingOn(new HttpEndpoint(url));
		final String[] said = new String[2];
		NodeLinkFactoryServer factory = new NodeLinkFactoryServer(home, new NodeLinkFactoryHandler()
		{
			public void nodeLinkConnected(NodeLink nl)
			{
				try
				{
					said[0] = DataUtils.readString(nl.getInputStream());
					DataUtils.writeString(nl.getOutputStream(), "Goodbye World!");
				}
				catch (Exception e)
				{
				}
			}
		}, 10000);
		Node me = new Node();
		Node server = new Node();
		me.setRemoteNodeAddress(server, new HttpEndpoint(url, new ApacheHttpClientFactory(), new DefaultHttpServerFactory()));
		NodeLink nl = new NodeLink(me, server, 5000, 10000);
		DataUtils.writeString(nl.getOutputStream(), "Hello World!");
		assertEquals("Goodbye World!", DataUtils.readString(nl.getInputStream()));
		assertEquals("Hello World!", said[0]);
		nl.stop();
		factory.stop();
	}

	static int startProxy() throws Exception
	{
		ServerSocket ssock = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new ConnectProxy(ssock, "test", "PROXY_PASSWORD").start();
		return ssock.getLocalPort();
	}

	@Test(timeout = 20000)
	public void linkMovesDataThroughAConnectProxyThatAsksForALogin() throws Exception
	{
		int port = NodeLinkJobsTest.freeTcpPort();
		int proxy = startProxy();
		NodeLinkJobsTest.transfer(new TcpEndpoint("localhost", port),
				new TcpEndpoint("localhost", port, "127.0.0.1", proxy, new DefaultSslProxyAuthProvider("test", "PROXY_PASSWORD")));
	}

	@Test(timeout = 20000)
	public void aWrongProxyPasswordIsReported() throws Exception
	{
		int port = NodeLinkJobsTest.freeTcpPort();
		Node server = new Node();
		server.acceptIncomingOn(new TcpEndpoint("localhost", port));
		Node me = new Node();
		me.setRemoteNodeAddress(server, new TcpEndpoint("localhost", port, "127.0.0.1", startProxy(), new DefaultSslProxyAuthProvider("test", "wrong")));
		try
		{
			me.sendToSpecific(new byte[1], server, new NodeLinkConversation(1), 1);
			assertTrue("the proxy must refuse", false);
		}
		catch (Exception e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith("Failed to authenticate against SSL proxy, response was HTTP/1.0 407"));
		}
	}

	/** Sends one packet to a node behind the endpoint, from a thread of its own. */
	static class Send extends Thread
	{
		Node me = new Node();
		Node server = new Node();
		Exception failed;

		Send(TcpEndpoint ep) throws Exception
		{
			me.setRemoteNodeAddress(server, ep);
			start();
		}

		public void run()
		{
			try
			{
				me.sendToSpecific(new byte[1], server, new NodeLinkConversation(1), 1);
			}
			catch (Exception e)
			{
				failed = e;
			}
		}
	}

	/** Reads what the client sent until it closes its side. */
	static void readToEnd(Socket s) throws Exception
	{
		InputStream in = s.getInputStream();
		while (in.read() != -1)
			;
	}

	@Test(timeout = 20000)
	public void aProxyThatRefusesTheTunnelSeesTheConnectionClosed() throws Exception
	{
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Send send = new Send(new TcpEndpoint("localhost", 1, "127.0.0.1", proxy.getLocalPort(), null));
		Socket s = proxy.accept();
		s.getOutputStream().write("HTTP/1.0 403 Forbidden\r\n\r\n".getBytes());
		s.setSoTimeout(5000);
		readToEnd(s);
		send.join(5000);
		assertTrue(send.failed.getMessage(), send.failed.getMessage().startsWith("Failed to tunnel via SSL proxy, response was HTTP/1.0 403"));
	}

	@Test(timeout = 40000)
	public void aProxyThatStallsAfterAskingForALoginIsGivenUp() throws Exception
	{
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Send send = new Send(new TcpEndpoint("localhost", 1, "127.0.0.1", proxy.getLocalPort(), new DefaultSslProxyAuthProvider("test", "PROXY_PASSWORD")));
		proxy.accept().getOutputStream().write("HTTP/1.0 407 Proxy Authentication Required\r\n\r\n".getBytes());
		// the second connection is never answered
		Socket s = proxy.accept();
		s.setSoTimeout(25000);
		readToEnd(s);
		send.join(5000);
		assertTrue(String.valueOf(send.failed), send.failed instanceof SocketTimeoutException);
	}

	@Test(timeout = 20000)
	public void sslToTcpHandsOverAConnectionThatStartsAsSsl() throws Exception
	{
		final ServerSocket tcpServ = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		SslToTcp.startListening();
		new Thread()
		{
			public void run()
			{
				try
				{
					Socket s = SslToTcp.createSslMappedTcpSocket("localhost", tcpServ.getLocalPort());
					DataUtils.writeString(s.getOutputStream(), "Hello World!");
					s.getOutputStream().flush();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
		Socket tcp = tcpServ.accept();
		Socket ssl = SslToTcp.mapTcpToSsl(tcp, DataUtils.readBytes(tcp.getInputStream(), 4));
		assertEquals("Hello World!", DataUtils.readNString(ssl.getInputStream(), 100));
	}
}
