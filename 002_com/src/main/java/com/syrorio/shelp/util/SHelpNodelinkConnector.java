package com.syrorio.shelp.util;

import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.tcp.SslProxyAuthProvider;
import com.syrorio.nodelink.tcp.TcpEndpoint;
import com.syrorio.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

/**
 * Links to the server, and the plain login that opens a session link: on the link's stream the
 * client writes three UTF-8 strings (StreamUtils.writeStringUTF8): its role (ROLE_TECHNICIAN or
 * ROLE_CUSTOMER), the session id and its name. The server answers with one int: negative when it
 * refuses the login; to a customer, the number of evaluation uses the server counts (the server
 * grants no licence). After that the link carries the session, relayed between the technician
 * and the customer of the same id.
 */
public class SHelpNodelinkConnector
{
	public static final String ROLE_TECHNICIAN = "TECHNICIAN";
	public static final String ROLE_CUSTOMER = "CUSTOMER";

	public static int INITIAL_TIMEOUT = 20000;
	public static int RECONNECT_TIMEOUT = 180000;

	/**
	 * A NodeLink to the server at host:port, through ProxyOverride's proxy when one is set.
	 * @param status told when the link goes down, comes back or dies; may be null
	 */
	public static NodeLink getConnection(String host, int port, NodeLinkStatusListener status) throws Exception
	{
		TcpEndpoint ep;
		if (ProxyOverride.PROXY_HOST != null && ProxyOverride.PROXY_PORT != null)
		{
			ep = new TcpEndpoint(host, port, ProxyOverride.PROXY_HOST, Integer.parseInt(ProxyOverride.PROXY_PORT.trim()),
					new SslProxyAuthProvider()
					{
						public String[] getBasicCredentials(String phost, int pport)
						{
							PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(phost, null, pport,
									"http", "proxy", "basic", null, Authenticator.RequestorType.PROXY);
							return pa == null ? null : new String[] {pa.getUserName(), new String(pa.getPassword())};
						}
					});
		}
		else
		{
			ep = new TcpEndpoint(host, port);
		}
		Node me = new Node();
		Node server = new Node();
		me.setRemoteNodeAddress(server, ep);
		NodeLink nl = new NodeLink(me, server, INITIAL_TIMEOUT, RECONNECT_TIMEOUT);
		if (status != null)
		{
			nl.addLinkStatusListener(status);
		}
		return nl;
	}

	/**
	 * Logs in on a new link; returns the server's answer.
	 * @throws IOException when the server refuses
	 */
	public static int login(NodeLink nl, String role, String id, String name) throws IOException
	{
		OutputStream out = nl.getOutputStream();
		StreamUtils.writeStringUTF8(out, role);
		StreamUtils.writeStringUTF8(out, id);
		StreamUtils.writeStringUTF8(out, name);
		out.flush();
		int answer = StreamUtils.readInt(nl.getInputStream());
		if (answer < 0)
		{
			throw new IOException("The server refused the session " + id + " (" + answer + ")");
		}
		return answer;
	}

	/**
	 * The server's side of login: the role, session id and name a client sent.
	 */
	public static String[] readLogin(InputStream in) throws IOException
	{
		String[] login = new String[3];
		for (int i = 0; i < login.length; i++)
		{
			login[i] = StreamUtils.readNStringUTF8(in, 10000);
			if (login[i] == null)
			{
				throw new IOException("Incomplete login");
			}
		}
		return login;
	}

	/**
	 * The server's answer to a login.
	 */
	public static void answerLogin(OutputStream out, int answer) throws IOException
	{
		StreamUtils.writeInt(out, answer);
		out.flush();
	}
}
