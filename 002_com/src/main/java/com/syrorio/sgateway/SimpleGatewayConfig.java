package com.syrorio.sgateway;

import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.xml.XML14Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The gateway service's settings, kept in serviceconfig.xml:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;SimpleGatewayService&gt;
 * 	&lt;Name&gt;My Computer&lt;/Name&gt;
 * 	&lt;URL&gt;http://server:8080/&lt;/URL&gt;          one for each server polled
 * 	&lt;ProxyHost&gt;proxy&lt;/ProxyHost&gt;
 * 	&lt;ProxyPort&gt;3128&lt;/ProxyPort&gt;
 * 	&lt;ProxyUser&gt;user&lt;/ProxyUser&gt;
 * 	&lt;ProxyPass&gt;secret&lt;/ProxyPass&gt;
 * 	&lt;Password&gt;machine password&lt;/Password&gt;
 * &lt;/SimpleGatewayService&gt;
 * </pre>
 * An empty value means "not set": it reads back as null and is not written. So the proxy
 * elements are there only with a proxy, the login ones only with a login, and Password only when
 * the machine asks for one. save(true) gives the very bytes save(file, true) writes.
 * The boolean of the constructors and of save says whether the passwords (ProxyPass, Password)
 * are read or written; without it they are left out.
 */
public class SimpleGatewayConfig
{
	private String name = "";
	private String[] urls = new String[0];
	private String proxyHost = null;
	private int proxyPort = 0;
	private String proxyUser = null;
	private String proxyPass = null;
	private String password = null;
	private long lastModified = 0;

	/** An empty config: no name, no servers, no proxy, no password */
	public SimpleGatewayConfig()
	{
	}

	/** Reads the file and remembers its modification time */
	public SimpleGatewayConfig(File file, boolean passwords) throws Exception
	{
		lastModified = file.lastModified();
		InputStream in = new FileInputStream(file);
		try
		{
			parse(StreamUtils.readAll(in), passwords);
		}
		finally
		{
			in.close();
		}
	}

	public SimpleGatewayConfig(byte[] data, boolean passwords) throws Exception
	{
		parse(data, passwords);
	}

	private void parse(byte[] data, boolean passwords) throws Exception
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
		if (!root.getTagName().equals("SimpleGatewayService"))
		{
			throw new Exception("Not a gateway service config: <" + root.getTagName() + ">");
		}
		ArrayList list = new ArrayList();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node n = children.item(i);
			if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("URL"))
			{
				String url = XML14Util.getTextContent((Element) n).trim();
				if (url.length() > 0)
				{
					list.add(url);
				}
			}
		}
		urls = (String[]) list.toArray(new String[list.size()]);
		name = XML14Util.getChildText(root, "Name", "");
		proxyHost = notEmpty(XML14Util.getChildText(root, "ProxyHost", null));
		String port = notEmpty(XML14Util.getChildText(root, "ProxyPort", null));
		proxyPort = port == null ? 0 : Integer.parseInt(port.trim());
		proxyUser = notEmpty(XML14Util.getChildText(root, "ProxyUser", null));
		if (passwords)
		{
			proxyPass = notEmpty(XML14Util.getChildText(root, "ProxyPass", null));
			password = notEmpty(XML14Util.getChildText(root, "Password", null));
		}
	}

	private static String notEmpty(String s)
	{
		return (s == null || s.length() == 0) ? null : s;
	}

	public byte[] save(boolean passwords) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append("<SimpleGatewayService>\n");
		append(sb, "Name", name);
		for (int i = 0; i < urls.length; i++)
		{
			append(sb, "URL", urls[i]);
		}
		if (proxyHost != null)
		{
			append(sb, "ProxyHost", proxyHost);
			append(sb, "ProxyPort", "" + proxyPort);
			append(sb, "ProxyUser", proxyUser);
			if (passwords)
			{
				append(sb, "ProxyPass", proxyPass);
			}
		}
		if (passwords)
		{
			append(sb, "Password", password);
		}
		sb.append("</SimpleGatewayService>\n");
		return sb.toString().getBytes("UTF-8");
	}

	private static void append(StringBuffer sb, String tag, String value)
	{
		if (value != null && value.length() > 0)
		{
			sb.append('\t').append('<').append(tag).append('>').append(XML14Util.escape(value)).append("</").append(tag).append(">\n");
		}
	}

	public void save(File file, boolean passwords) throws Exception
	{
		byte[] data = save(passwords);
		FileOutputStream out = new FileOutputStream(file);
		try
		{
			out.write(data);
		}
		finally
		{
			out.close();
		}
	}

	/**
	 * Points this VM's URL connections at the config's proxy, with its login for the proxy when it
	 * has one; with no config or no proxy host they go direct.
	 */
	public static void setJavaUrlProxyFromConfig(SimpleGatewayConfig config)
	{
		String[] keys = { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" };
		if (config == null || config.getProxyHost() == null)
		{
			for (int i = 0; i < keys.length; i++)
			{
				System.clearProperty(keys[i]);
			}
			Authenticator.setDefault(null);
			return;
		}
		for (int i = 0; i < keys.length; i++)
		{
			System.setProperty(keys[i], i % 2 == 0 ? config.getProxyHost() : "" + config.getProxyPort());
		}
		final String user = config.getProxyUser();
		final String pass = config.getProxyPass() == null ? "" : config.getProxyPass();
		if (user == null)
		{
			Authenticator.setDefault(null);
			return;
		}
		Authenticator.setDefault(new Authenticator()
		{
			protected PasswordAuthentication getPasswordAuthentication()
			{
				if (getRequestorType() != RequestorType.PROXY)
				{
					return null;
				}
				return new PasswordAuthentication(user, pass.toCharArray());
			}
		});
	}

	/** The modification time of the file this was read from, 0 when not read from a file */
	public long getLastModified()
	{
		return lastModified;
	}

	public String getName()
	{
		return name;
	}

	/** This computer's name as the servers list it; it may not be empty. */
	public void setName(String name)
	{
		if (name == null || name.trim().length() == 0)
		{
			throw new IllegalArgumentException("The computer's name is empty");
		}
		this.name = name;
	}

	public String[] getURLs()
	{
		return urls;
	}

	/** The addresses of the servers to poll; each must be a web address. */
	public void setURLs(String[] urls) throws Exception
	{
		for (int i = 0; i < urls.length; i++)
		{
			new URL(urls[i]);
		}
		this.urls = urls;
	}

	public String getProxyHost()
	{
		return proxyHost;
	}

	public void setProxyHost(String proxyHost)
	{
		this.proxyHost = notEmpty(proxyHost);
	}

	public int getProxyPort()
	{
		return proxyPort;
	}

	public void setProxyPort(int proxyPort)
	{
		this.proxyPort = proxyPort;
	}

	public String getProxyUser()
	{
		return proxyUser;
	}

	public void setProxyUser(String proxyUser)
	{
		this.proxyUser = notEmpty(proxyUser);
	}

	public String getProxyPass()
	{
		return proxyPass;
	}

	public void setProxyPass(String proxyPass)
	{
		this.proxyPass = notEmpty(proxyPass);
	}

	/** The password a technician must give to reach this machine, null for none */
	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = notEmpty(password);
	}
}
