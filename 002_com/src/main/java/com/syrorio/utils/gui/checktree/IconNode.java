/*
 * A DefaultMutableTreeNode with an optional icon, plus lookup of a child by its user object.
 */
package com.syrorio.utils.gui.checktree;

import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

public class IconNode extends DefaultMutableTreeNode {
  Icon icon = null;

  protected boolean useOwnIcon = false;

  /**
   * A node with a null user object matches any IconNode with the same allowsChildren value.
   */
  public boolean equals(Object obj) {
    if (obj == null)
      return false;
    if (!(obj instanceof IconNode))
      return false;
    IconNode node = (IconNode) obj;
    // If the user objects differ in a non-null object then return false
    if (userObject != null
        && userObject.equals(node.userObject) == false)
      return false;

    if(allowsChildren != node.allowsChildren) return false;
    return true;

  }

  public IconNode() {
    this(null);
  }

  public IconNode(Object userObject) {
    this(userObject, true, false);
  }

  public IconNode(Object userObject, boolean selected){
    this(userObject, true, selected);
  }

  public IconNode(Object userObject, boolean children, boolean selected) {
    super(userObject, children);
  }

   /**
    * Setting an icon also switches useOwnIcon on. Passing null still leaves it on.
    */
   public void setIcon(Icon icon) {
    this.icon = icon;
    useOwnIcon = true;
  }

  public Icon getIcon(){
    return icon;
  }

  public boolean getUseOwnIcon(){
    return useOwnIcon;
  }

  public void setUseOwnIcon(boolean use){
    useOwnIcon = use;
  }

  /**
   * A linear scan that returns the first child whose user object equals obj, or null if there is
   * none. Every child must be an IconNode with a non-null user object.
   */
  public IconNode getChildByUserObject(Object obj){
    IconNode tmp;
    for(int i = 0 ; i < getChildCount(); i++){
      tmp = (IconNode) getChildAt(i);
      if(tmp.getUserObject().equals(obj))
	return tmp;
    }
    return null;
  }

  public Vector getChildrenVector(){
    // This is the node's own child Vector, not a copy. It is null until a child is added.
    return children;
  }

}
