package com.syrorio.utils.xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers that need no DOM level 3.
 */
public class XML14Util
{
	/** The text of all Text and CDATA nodes under e, in document order, untrimmed. */
	public static String getTextContent(Element e)
	{
		StringBuffer sb = new StringBuffer();
		appendText(e, sb);
		return sb.toString();
	}

	private static void appendText(Node n, StringBuffer sb)
	{
		NodeList children = n.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node c = children.item(i);
			if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE)
				sb.append(c.getNodeValue());
			else if (c.getNodeType() == Node.ELEMENT_NODE)
				appendText(c, sb);
		}
	}

	/** The first child element named childName, or null. */
	public static Element getChildByName(Element parent, String childName)
	{
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node c = children.item(i);
			if (c.getNodeType() == Node.ELEMENT_NODE && c.getNodeName().equals(childName))
				return (Element) c;
		}
		return null;
	}

	/** The text of the first child element named childName, or defaultValue when there is none. */
	public static String getChildText(Element parent, String childName, String defaultValue)
	{
		Element child = getChildByName(parent, childName);
		if (child == null)
			return defaultValue;
		return getTextContent(child);
	}

	/** Escapes the characters that may not stand as themselves in XML text or attribute values. */
	public static String escape(String s)
	{
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			switch (c)
			{
				case '&':
					sb.append("&amp;");
					break;
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&apos;");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
