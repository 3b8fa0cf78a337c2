package com.syrorio.nodelink.http;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Serves with the JDK's HTTP server, one daemon thread per request being answered (polls are
 * held open while they wait for packets).
 */
public class DefaultHttpServerFactory implements HttpServerFactory
{
	public void startServer(int port, final HttpTransport transport) throws IOException
	{
		// answers go out as headers then body; without this each waits out the client's delayed ack
		System.setProperty("sun.net.httpserver.nodelay", "true");
		final HttpServer server = HttpServer.create(new InetSocketAddress(port), 50);
		server.createContext("/", new HttpHandler()
		{
			public void handle(HttpExchange exchange) throws IOException
			{
				int code = 200;
				byte[] back;
				try
				{
					back = transport.handleRequest(exchange.getRequestBody().readAllBytes());
				}
				catch (Exception e)
				{
					code = 400;
					back = String.valueOf(e.getMessage()).getBytes("UTF-8");
				}
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				exchange.sendResponseHeaders(code, back.length == 0 ? -1 : back.length);
				OutputStream out = exchange.getResponseBody();
				out.write(back);
				out.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory()
		{
			public Thread newThread(Runnable r)
			{
				Thread t = new Thread(r, "DefaultHttpServerFactory handler");
				t.setDaemon(true);
				return t;
			}
		}));
		// the server's own thread takes its daemon state from the thread that starts it
		Thread starter = new Thread("DefaultHttpServerFactory starter")
		{
			public void run()
			{
				server.start();
			}
		};
		starter.setDaemon(true);
		starter.start();
		try
		{
			starter.join();
		}
		catch (InterruptedException e)
		{
			throw new IOException("Interrupted while starting the HTTP server");
		}
	}
}
