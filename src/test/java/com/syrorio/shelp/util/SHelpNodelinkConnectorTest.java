package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkFactoryServer;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.sgateway.SimpleGatewayConfig;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import stubs.ConnectProxy;

/** The session login over a NodeLink, against a server that knows one session id. */
public class SHelpNodelinkConnectorTest
{
	@Test(timeout = 30000)
	public void loginIsAnsweredOrRefused() throws Exception
	{
		ServerSocket ss = new ServerSocket(0);
		int port = ss.getLocalPort();
		ss.close();
		Node home = new Node();
		home.acceptIncomingOn(new TcpEndpoint("127.0.0.1", port));
		final BlockingQueue<String> logins = new ArrayBlockingQueue<String>(4);
		NodeLinkFactoryServer server = new NodeLinkFactoryServer(home, nl -> {
			try {
				String[] login = SHelpNodelinkConnector.readLogin(nl.getInputStream());
				logins.add(String.join(" ", login));
				SHelpNodelinkConnector.answerLogin(nl.getOutputStream(), login[1].equals("s1") ? 7 : -1);
			} catch (IOException e) {
				logins.add(e.toString());
			}
		});
		try {
			NodeLink nl = SHelpNodelinkConnector.getConnection("127.0.0.1", port, null);
			assertEquals(7, SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_CUSTOMER, "s1", "pc"));
			assertEquals("CUSTOMER s1 pc", logins.poll(5, TimeUnit.SECONDS));
			nl.stop();

			nl = SHelpNodelinkConnector.getConnection("127.0.0.1", port, null);
			try {
				SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_TECHNICIAN, "nobody", "tech");
				fail("an unknown session was accepted");
			} catch (IOException e) {
				assertTrue(e.getMessage(), e.getMessage().contains("nobody"));
			}
			assertEquals("TECHNICIAN nobody tech", logins.poll(5, TimeUnit.SECONDS));
			nl.stop();

			// through a proxy that wants the login the gateway's settings give, as the customer goes
			ServerSocket ps = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			new ConnectProxy(ps, "test", "PROXY_PASSWORD").start();
			SimpleGatewayConfig c = new SimpleGatewayConfig();
			c.setProxyHost("127.0.0.1");
			c.setProxyPort(ps.getLocalPort());
			c.setProxyUser("test");
			c.setProxyPass("PROXY_PASSWORD");
			SimpleGatewayConfig.setJavaUrlProxyFromConfig(c);
			ProxyOverride.PROXY_HOST = "127.0.0.1";
			ProxyOverride.PROXY_PORT = "" + ps.getLocalPort();
			nl = SHelpNodelinkConnector.getConnection("127.0.0.1", port, null);
			assertEquals(7, SHelpNodelinkConnector.login(nl, SHelpNodelinkConnector.ROLE_CUSTOMER, "s1", "pc"));
			nl.stop();
			ps.close();
		} finally {
			ProxyOverride.PROXY_HOST = null;
			ProxyOverride.PROXY_PORT = null;
			SimpleGatewayConfig.setJavaUrlProxyFromConfig(null);
			server.stop();
		}
	}
}
