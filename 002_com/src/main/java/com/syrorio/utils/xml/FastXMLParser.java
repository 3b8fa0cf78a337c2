package com.syrorio.utils.xml;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * A small non-validating XML parser that reads one document from a stream and reports it to an
 * XMLParserListener. Comments, processing instructions and the DOCTYPE are skipped; CDATA is
 * reported as text; the five predefined entities and character references are decoded; text that
 * is only whitespace is not reported. The stream is read to its end but not closed.
 */
public class FastXMLParser
{
	private char[] c;
	private int pos;

	public void parse(XMLParserListener listener, InputStream in) throws Exception
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1)
			bout.write(buf, 0, n);
		byte[] data = bout.toByteArray();
		String encoding = "UTF-8";
		String head = new String(data, 0, Math.min(data.length, 200), "ISO-8859-1");
		if (head.startsWith("<?xml"))
		{
			int e = head.indexOf("encoding=");
			int end = head.indexOf("?>");
			if (e != -1 && e < end)
			{
				char q = head.charAt(e + 9);
				encoding = head.substring(e + 10, head.indexOf(q, e + 10));
			}
		}
		c = new String(data, encoding).toCharArray();
		pos = 0;
		if (c.length > 0 && c[0] == '\uFEFF')
			pos = 1;

		listener.startDocument();
		int depth = 0;
		StringBuffer text = new StringBuffer();
		while (pos < c.length)
		{
			if (c[pos] != '<')
			{
				int amp = pos;
				while (pos < c.length && c[pos] != '<')
					pos++;
				text.append(decode(new String(c, amp, pos - amp)));
				continue;
			}
			if (startsWith("<![CDATA["))
			{
				int end = indexOf("]]>", pos + 9);
				text.append(c, pos + 9, end - pos - 9);
				pos = end + 3;
				continue;
			}
			flushText(listener, text);
			if (startsWith("<!--"))
				pos = indexOf("-->", pos + 4) + 3;
			else if (startsWith("<?"))
				pos = indexOf("?>", pos + 2) + 2;
			else if (startsWith("<!"))
				skipDeclaration();
			else if (startsWith("</"))
			{
				pos += 2;
				String tag = readName();
				skipSpace();
				expect('>');
				listener.endElement(tag);
				depth--;
			}
			else
			{
				pos++;
				String tag = readName();
				HashMap attributes = new HashMap();
				skipSpace();
				while (c[pos] != '>' && c[pos] != '/')
				{
					String name = readName();
					skipSpace();
					expect('=');
					skipSpace();
					char q = c[pos++];
					if (q != '"' && q != '\'')
						throw new Exception("Attribute value not quoted at " + pos);
					int start = pos;
					while (c[pos] != q)
						pos++;
					attributes.put(name, decode(new String(c, start, pos - start)));
					pos++;
					skipSpace();
				}
				listener.startElement(tag, attributes);
				if (c[pos] == '/')
				{
					pos++;
					expect('>');
					listener.endElement(tag);
				}
				else
				{
					pos++;
					depth++;
				}
			}
		}
		flushText(listener, text);
		if (depth != 0)
			throw new Exception("Document ends inside " + depth + " open element(s)");
		listener.endDocument();
	}

	private void flushText(XMLParserListener listener, StringBuffer text) throws Exception
	{
		if (text.length() > 0 && text.toString().trim().length() > 0)
			listener.text(text.toString());
		text.setLength(0);
	}

	private boolean startsWith(String s)
	{
		return pos + s.length() <= c.length && new String(c, pos, s.length()).equals(s);
	}

	private int indexOf(String s, int from) throws Exception
	{
		for (int i = from; i + s.length() <= c.length; i++)
		{
			if (c[i] == s.charAt(0) && new String(c, i, s.length()).equals(s))
				return i;
		}
		throw new Exception("Missing " + s + " after " + from);
	}

	/** Skips <!DOCTYPE ...> including an internal subset in brackets. */
	private void skipDeclaration() throws Exception
	{
		int brackets = 0;
		while (pos < c.length)
		{
			char ch = c[pos++];
			if (ch == '[')
				brackets++;
			else if (ch == ']')
				brackets--;
			else if (ch == '>' && brackets == 0)
				return;
		}
		throw new Exception("Unterminated declaration");
	}

	private String readName() throws Exception
	{
		int start = pos;
		while (pos < c.length && !Character.isWhitespace(c[pos]) && c[pos] != '>' && c[pos] != '/' && c[pos] != '=')
			pos++;
		if (pos == start || pos >= c.length)
			throw new Exception("Name expected at " + start);
		return new String(c, start, pos - start);
	}

	private void skipSpace()
	{
		while (pos < c.length && Character.isWhitespace(c[pos]))
			pos++;
	}

	private void expect(char ch) throws Exception
	{
		if (pos >= c.length || c[pos] != ch)
			throw new Exception("'" + ch + "' expected at " + pos);
		pos++;
	}

	private static String decode(String s) throws Exception
	{
		int amp = s.indexOf('&');
		if (amp == -1)
			return s;
		StringBuffer sb = new StringBuffer(s.substring(0, amp));
		while (amp != -1)
		{
			int semi = s.indexOf(';', amp);
			if (semi == -1)
				throw new Exception("Unterminated entity in " + s);
			String e = s.substring(amp + 1, semi);
			if (e.equals("amp"))
				sb.append('&');
			else if (e.equals("lt"))
				sb.append('<');
			else if (e.equals("gt"))
				sb.append('>');
			else if (e.equals("quot"))
				sb.append('"');
			else if (e.equals("apos"))
				sb.append('\'');
			else if (e.startsWith("#x"))
				sb.appendCodePoint(Integer.parseInt(e.substring(2), 16));
			else if (e.startsWith("#"))
				sb.appendCodePoint(Integer.parseInt(e.substring(1)));
			else
				throw new Exception("Unknown entity &" + e + ";");
			amp = s.indexOf('&', semi);
			sb.append(s.substring(semi + 1, amp == -1 ? s.length() : amp));
		}
		return sb.toString();
	}
}
