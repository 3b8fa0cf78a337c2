/*
 * Converts between W3C DOM nodes and XML text, and reads typed values from element attributes and
 * text. Writing and parsing both go through a JAXP Transformer: node2String serializes indented
 * output into a byte buffer, and string2Node passes a string's bytes to stream2Node, which builds
 * a Document. Each attribute reader returns a default supplied by the caller when the value is
 * absent or does not fit.
 */
package com.syrorio.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class XMLUtil {
	/**
	 * Returns a blank Document, with a single root element whose name is the
	 * type.
	 */
	public static Document blankDocument(String type) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		Document doc = factory.newDocumentBuilder().newDocument();
		Element element = doc.createElement(type);
		doc.appendChild(element);
		return doc;
	}

	public static String node2String(Node n) throws Exception {
		return node2Stream(n).toString();
	}

	public static Node string2Node(String string) throws Exception {
		return stream2Node(new ByteArrayInputStream(string.getBytes()));
	}

	/**
	 * Declared as OutputStream, but node2String depends on it being the ByteArrayOutputStream,
	 * whose toString turns the collected bytes into text.
	 */
	private static OutputStream node2Stream(Node node) throws Exception {
		Transformer tf = TransformerFactory.newInstance().newTransformer();

		tf.setOutputProperty(OutputKeys.INDENT, "yes");
		tf.setOutputProperty("{http://xml.apache.org/xalan}indent-amount", "4");

		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		tf.transform(new DOMSource(node), new StreamResult(outputStream));
		return outputStream;

	}

	public static Node stream2Node(InputStream stream) throws Exception {
		TransformerFactory factory = TransformerFactory.newInstance();
		// refuse to load external DTDs and stylesheets while parsing
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
		// With no stylesheet this is an identity transform, so the parsed input is copied
		// unchanged into the DOMResult.
		Transformer tf = factory.newTransformer();

		DOMResult result = new DOMResult();
		tf.transform(new StreamSource(stream), result);

		return result.getNode();
	}

	public static int getDomNumericAttribute(Element element, String attributeName, int defaultValue) {
		try {
			// A missing attribute reads as an empty string, which fails to parse just as malformed
			// text does, so both give defaultValue: "12" yields 12, while "12.5" or "" yields the
			// default.
			return new Integer(element.getAttribute(attributeName)).intValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static float getDomFloatAttribute(Element element, String attributeName, float defaultValue) {
		try {
			// Same fallback as the integer reader: "2.5" gives 2.5f, while "" or "abc" gives
			// defaultValue.
			return new Float(element.getAttribute(attributeName)).floatValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static double getDomDoubleAttribute(Element element, String attributeName, double defaultValue) {
		try {
			return new Double(element.getAttribute(attributeName)).doubleValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int getDomCodedAttribute(Element element, String attributeName, String[] values, int defaultValue) {
		// With values {"left","right"} and attribute "right" the result is 1; if values has
		// duplicates, the first match wins.
		for (int i = 0; i < values.length; i++) {
			if (element.getAttribute(attributeName).equals(values[i]))
				return i;
		}
		return defaultValue;
	}

	public static boolean getDomBooleanAttribute(Element element, String attributeName, boolean defaultValue) {
		String value = element.getAttribute(attributeName);

		// Matching is exact and case-sensitive, so "Yes" or "true" gives defaultValue.
		if (value.equals("yes"))
			return true;
		else if (value.equals("no"))
			return false;
		else
			return defaultValue;

	}

	public static String getDomNodeValue(Element element, String defaultValue) {
		// Only the first child is checked, so if it is a comment or an element, defaultValue is
		// returned even when text follows; CDATA sections count as Text.
		Node node = element.getFirstChild();

		if (node != null && node instanceof Text)
			return ((Text) node).getNodeValue();
		else
			return defaultValue;

	}

}
