package com.syrorio.sdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** Port redirection over a whole session: handshake, multiplexer, encryption, as the Controller joins them. */
public class RemoteSessionTest
{
	@Test
	public void redirectedPortsWorkOverTheSession() throws Exception
	{
		SessionPair s = new SessionPair();
		ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			s.connect();
			new Thread(() -> {
				try (Socket c = echo.accept()) {
					c.getOutputStream().write(c.getInputStream().readAllBytes());
				} catch (Exception e) {
				}
			}).start();
			ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			int port = free.getLocalPort();
			free.close();
			s.tech.addRemotePortRedirection(1L, port, "127.0.0.1", echo.getLocalPort());
			Socket c = null;
			for (int i = 0; c == null && i < 50; i++) {
				try {
					c = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (java.net.ConnectException e) {
					Thread.sleep(100);
				}
			}
			c.getOutputStream().write("through the session".getBytes());
			c.shutdownOutput();
			assertArrayEquals("through the session".getBytes(), c.getInputStream().readAllBytes());
			c.close();
			assertEquals(null, s.waitFor("status Port redirection failed", 0));
		} finally {
			echo.close();
			s.close();
		}
	}
}
