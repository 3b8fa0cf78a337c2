package com.syrorio.utils.xml;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class FastXMLParserTest
{
	@Test
	public void buildsTreeWithAttributesEntitiesAndCdata() throws Exception
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<!DOCTYPE a [<!ELEMENT a ANY>]>\n"
				+ "<a Id='1 &amp; 2'><!-- c --><b x=\"&lt;\"/>  <c>t&#233;xt<![CDATA[<raw>]]></c></a>";
		XMLNodeTreeBuilder builder = new XMLNodeTreeBuilder(false);
		new FastXMLParser().parse(builder, new ByteArrayInputStream(xml.getBytes("UTF-8")));
		XMLNode root = builder.getRootNode();
		assertEquals("a", root.getName());
		assertEquals("1 & 2", root.getAttribute("id"));
		assertEquals(2, root.getChildren().size());
		assertEquals("<", ((XMLNode) root.getChildren().get(0)).getAttribute("x"));
		assertEquals("t\u00e9xt<raw>", ((XMLNode) root.getChildren().get(1)).getText());
	}

	@Test
	public void writtenTextWithMarkupCharactersReadsBack() throws Exception
	{
		XMLNode node = new XMLNode("a", XMLNode.ELEMENT);
		node.setText("x < y & z");
		XMLNodeTreeBuilder builder = new XMLNodeTreeBuilder(false);
		new FastXMLParser().parse(builder, new ByteArrayInputStream(XMLWriter.write(node).getBytes("UTF-8")));
		assertEquals("x < y & z", builder.getRootNode().getText());
	}

	@Test(expected = Exception.class)
	public void refusesUnclosedElement() throws Exception
	{
		new FastXMLParser().parse(new XMLTest(), new ByteArrayInputStream("<a><b></b>".getBytes()));
	}
}
