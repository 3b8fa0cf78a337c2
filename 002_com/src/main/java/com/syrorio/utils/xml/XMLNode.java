/*
 * Mutable XML tree node: an ELEMENT has a name, attributes, child nodes and accumulated text,
 * while a TEXT node carries only text. setAttribute, setAttributes and getAttribute all lower-case
 * the key, so attribute names match ignoring case, and name searches over children ignore case
 * too. toString renders the node as markup, optionally with its text and its subtree.
 */
package com.syrorio.utils.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class XMLNode {
public static final int ELEMENT = 0;
public static final int TEXT  = 1;
  /**
   * Only compared against TEXT in toString; any other value renders as an element.
   */
  public int type = ELEMENT;
  public XMLNode parent;
  public String name = "";
  public HashMap attributes = new HashMap();
  public ArrayList children = new ArrayList();
  public StringBuffer text = new StringBuffer();

  /**
   * Rebuilds the map with lower-cased keys; keys that differ only in case collapse to one entry,
   * and which value survives depends on HashMap iteration order.
   */
  private void attributesToLowerCase() {
    if (!attributes.isEmpty()) {
      HashMap nattributes = new HashMap();
      Set set = attributes.keySet();
      Iterator iterator = set.iterator();
      String key;
      while (iterator.hasNext()) {
        key = (String) iterator.next();
        nattributes.put(key.toLowerCase(),attributes.get(key));
      }
      attributes = nattributes;
    }
  }
  // Constructors
  public XMLNode(String name, int type) {
    this.name = name;
    this.type = type;
  }

  public XMLNode(XMLNode parent, String name, int type) {
    this.parent = parent;
    this.name = name;
    this.type = type;
  }

  public int getType() {
    return type;
  }


  public XMLNode getParent() {
    return parent;
  }

  public void appendText(String str) {
    text.append(str);
  }

  public void setText(String s) {
    text.setLength(0);
    text.append(s);
  }

  public String getText() {
    return text.toString();
  }

  public void setParent(XMLNode node) {
    parent = node;
  }

  public String getName() {
    return name;
  }


  public void setName(String newname) {
    name = newname;
  }

  public void clearAttributes() {
    attributes.clear();
  }

  public HashMap getAttributes() { //direct access!
    return attributes;
  }

  public ArrayList getAttributeNames() {
    return new ArrayList(attributes.keySet());
  }

  public String getAttribute(String name) {
    return (String) attributes.get(name.toLowerCase());
  }

  public void setAttribute(String name, String value) {
    attributes.put(name.toLowerCase(),value);
  }

  public void setAttributes(HashMap attrs) {
    if (attrs != null) {
      // When attrs is non-empty, attributesToLowerCase swaps in a new map, so the caller's map is
      // no longer shared; an empty map stays shared as passed.
      attributes = attrs;
      attributesToLowerCase();
    }
  }

  public void addChild(XMLNode node) {
    children.add(node);
  }

  public void clearChildren() {
    children.clear();
  }

  public ArrayList getChildren() {
    return children;
  }

  public ArrayList getImmediateChildren(String name) {
    ArrayList list = new ArrayList();
    for (int i = 0; i < children.size(); i++) {
      XMLNode child = (XMLNode) children.get(i);
      if (child.getName().equalsIgnoreCase(name)) {
        list.add(child);
      }
    }
    return list;
  }

  /**
   * Searches the whole subtree depth first: each matching child comes before any matches among its
   * own descendants. For a > b > b, calling this on a returns the outer b, then the inner b.
   */
  public ArrayList getChildren(String name) {
    ArrayList list = new ArrayList();
    for (int i = 0; i < children.size(); i++) {
      XMLNode child = (XMLNode) children.get(i);
      if (child.getName().equalsIgnoreCase(name)) {
        list.add(child);
      }
      ArrayList tmp = child.getChildren(name);
      list.addAll(tmp);
    }
    return list;
  }

  public String toString(boolean recursive, boolean include_text) {
    if (type == TEXT) {
      return text.toString();
    }
    StringBuffer val = new StringBuffer();
    val.append("<");
    val.append(name);

    if (!attributes.isEmpty()) {
      ArrayList attrs = getAttributeNames();
      String name, value;
      for (int i = 0; i < attrs.size(); i++) {
        name = (String) attrs.get(i);
        value = (String) attributes.get(name);
        val.append(" ");
        val.append(name);
        val.append("=\"");
        val.append(value);
        val.append("\"");
      }
    }
    // Self-closes when there are no children and no text to show: a node a with attribute x=1,
    // text hi and no children prints <a x="1">hi</a> when include_text is true and <a x="1"/>
    // otherwise.
    if (children.size() == 0 && (text.length() == 0 || !include_text)) {
      val.append("/>");
    }
    else {
      val.append(">");
      if (include_text) {
        val.append(text);
      }
      // Without recursive, a node with children still gets an open and a close tag, with nothing
      // from the children between them.
      if (recursive) {
        for (int i = 0; i < children.size(); i++) {
          XMLNode tmp = (XMLNode) children.get(i);
          val.append(tmp.toString(recursive, include_text));
        }
      }
      val.append("</");
      val.append(name);
      val.append(">");
    }
    return val.toString();
  }

  public String toString() {
    return toString(false, false);
  }

}
