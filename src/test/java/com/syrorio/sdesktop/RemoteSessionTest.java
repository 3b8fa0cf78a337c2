package com.syrorio.sdesktop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.utils.message.Message;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Remote commands and port redirection over a whole session: handshake, multiplexer, encryption. */
public class RemoteSessionTest
{
	@Test
	public void commandsAndRedirectedPortsWorkOverTheSession() throws Exception
	{
		SessionPair s = new SessionPair();
		ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		try {
			s.connect();
			final BlockingQueue<Message> replies = new ArrayBlockingQueue<Message>(1);
			s.tech.doAsyncRemoteCommand(m -> replies.add(m), new Message(MSG.CMD_FETCH_LOGS));
			Message m = replies.poll(10, TimeUnit.SECONDS);
			assertNotNull(m);
			assertTrue(m.get(0).toString().contains(System.getProperty("java.version")));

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
