package com.syrorio.utils.xml;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Serializes an XMLNode tree into a String behind a UTF-8 declaration.
 */
public class XMLWriter
{
	public static String write(XMLNode root)throws IOException
	{
		return write(root,true);
	}
	public static String write(XMLNode root, boolean human_readable)throws IOException
	{
		StringBuffer sb = new StringBuffer();

		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");	//Header
		write(root,sb,0,human_readable);

		return sb.toString();
	}
	/**
	 * Indents two spaces per depth. TEXT nodes are not special here, so one named "text" becomes
	 * <text>...</text>.
	 */
	private static void write(XMLNode node, StringBuffer sb, int depth, boolean human_readable)throws IOException
	{
		String name,value;
		String nodename = node.getName();

		if( human_readable ) {
			for(int i=0;i<depth;i++){ sb.append("  "); }
		}

		sb.append('<');
		sb.append(nodename);

		//Write attributes
		ArrayList names = node.getAttributeNames();

		for(int i=0;i<names.size();i++)
		{
			name = (String)names.get(i);
			value = node.getAttribute(name);
			// Attributes with null values are left out entirely.
			if( value != null )
			{
				if( human_readable ) {
					if( i>0 ) {
						sb.append('\n');
						// Aligns later attributes under the first one: indent plus '<' plus name.
						// For example, depth 1 and name "item" give 2+4+1 = 7 spaces before the
						// space that precedes the attribute name.
						int tmp = (depth*2)+nodename.length()+1;
						for(int k=0;k<tmp;k++) {sb.append(' ');}
					}
				}

				sb.append(" ");
				sb.append(name);
				sb.append("=\"");

				//Write escaped out the value
				int strlen = value.length();
				char ch = 0;
				for(int c=0;c<strlen;c++)
				{
					ch = value.charAt(c);
					if( ch == '&' ) { sb.append("&amp;"); }
					else if( ch == '<' ) { sb.append("&lt;"); }
					else if( ch == '>' ) { sb.append("&gt;"); }
					else if( ch == '"' ) { sb.append("&quot;"); }
					else if( ch == '\'' ) { sb.append("&apos;"); }
					else { sb.append(ch); }
				}
				sb.append("\"");
			}
		}

		//Figure out if this is simple type
		ArrayList children = node.getChildren();
		String text = node.getText();

		// Self-closing only when there are no children and no text.
		if( (children.size() == 0) && (text.length() == 0) ) {
			sb.append("/>");
			if( human_readable ) { sb.append('\n'); }
		}
		else
		{
			sb.append('>');

			// Text is written escaped, ahead of all children.
			sb.append(XML14Util.escape(text));
			if( children.size() > 0 )
			{
				if( human_readable ) { sb.append('\n'); }

				for(int i=0;i<children.size();i++)
				{
					XMLNode child = (XMLNode)children.get(i);
					write(child,sb, depth+1,human_readable);
				}
				if( human_readable ) {
					for(int i=0;i<depth;i++){ sb.append("  "); }
				}
			}
			sb.append("</");
			sb.append(node.getName());
			sb.append('>');
			if( human_readable ) { sb.append('\n'); }
		}
	}
}
