/*
 * Builds an XMLNode tree from parser callbacks, keeping the first element as the root and a cursor
 * node that startElement moves down and endElement moves back up.
 */
package com.syrorio.utils.xml;

import java.util.HashMap;

public class XMLNodeTreeBuilder implements XMLParserListener {
  private XMLNode document = null;
  private XMLNode currentnode = null;
  boolean lowercase;
  boolean textnodes = true;
  public XMLNodeTreeBuilder(boolean generate_text_nodes) {
    textnodes = generate_text_nodes;
  }

  public XMLNode getRootNode() {
    return document;
  }

  public void startElement(String tag, HashMap attributes) throws Exception {
    XMLNode tmp = new XMLNode(currentnode, tag, XMLNode.ELEMENT);
    tmp.setAttributes(attributes);

    if (document == null) {
      document = tmp;
      currentnode = tmp;
    }
    else {
      currentnode.addChild(tmp);
      currentnode = tmp;
    }
  }

  public void endElement(String tag) throws Exception {
    // The root has no parent, so a close tag at the top leaves the cursor on the root.
    if (currentnode.getParent() != null) {
      currentnode = currentnode.getParent();
    }
  }

  public void startDocument() throws Exception {
    document = null;
    currentnode = null;
  }

  public void endDocument() throws Exception {

  }

  public void text(String str) throws Exception {
    if (currentnode != null) {
      // Text before the first element is dropped; otherwise the trimmed text joins the element's
      // own text, and with text nodes on, an untrimmed TEXT child is also added.
      currentnode.appendText(str.trim());
      if (textnodes) {
        XMLNode tmp = new XMLNode(currentnode, "text", XMLNode.TEXT);
        tmp.appendText(str);
        currentnode.addChild(tmp);
      }
    }
  }
}
