/*
 * Callbacks a parser delivers while reading a document: start and end of the document, of each
 * element, and each text run.
 */
package com.syrorio.utils.xml;

import java.util.HashMap;

public interface XMLParserListener {
  public void startElement(String tag, HashMap attributes) throws Exception;
  public void endElement(String tag) throws Exception;
  public void startDocument() throws Exception;
  public void endDocument() throws Exception;
  public void text(String str) throws Exception;
}
