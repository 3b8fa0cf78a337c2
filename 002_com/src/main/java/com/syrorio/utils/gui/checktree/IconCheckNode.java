/*
 * A tree node that carries a checked state. In child-selection mode, setting it recurses through
 * every descendant.
 */
package com.syrorio.utils.gui.checktree;

import java.util.Enumeration;

public class IconCheckNode extends IconNode {
    public final static int SINGLE_SELECTION = 0;
    public final static int CHILD_SELECTION = 1;

    protected int selectionMode;

    protected boolean isSelected;

    public IconCheckNode() {
	this(null);
    }

    public IconCheckNode(Object userObject) {
	this(userObject, true, false);
    }

    public IconCheckNode(Object userObject, boolean selected) {
	this(userObject, true, selected);
    }

    /**
     * The selected flag is stored here because the IconNode constructor ignores it. No cascade
     * happens yet, since a new node has no children.
     */
    public IconCheckNode(Object userObject, boolean children, boolean selected) {
	super(userObject, children, selected);
	isSelected = selected;
	setSelectionMode(CHILD_SELECTION);
    }

    public void setSelectionMode(int mode) {
	selectionMode = mode;
    }

    public int getSelectionMode() {
	return selectionMode;
    }

    public void setSelected(boolean b) {
	isSelected = b;
	// Each child is cast, so in this mode every child must be an IconCheckNode.
	if (selectionMode == CHILD_SELECTION && children != null) {
	    Enumeration en = children.elements();
	    while (en.hasMoreElements()) {
		IconCheckNode node = (IconCheckNode) en.nextElement();
		node.setSelected(b);
	    }
	}
    }

    public boolean isSelected() {
	return isSelected;
    }
}
