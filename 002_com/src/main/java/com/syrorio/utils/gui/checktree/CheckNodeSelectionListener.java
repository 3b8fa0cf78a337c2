/*
 * Adds check-box behaviour to a JTree on mouse release. The click point is shifted by the margins,
 * resolved to a tree path and, for an IconCheckNode, tested against a narrow band at the node's
 * indent. A hit flips the node's selection and notifies the model. The tree's model must be a
 * DefaultTreeModel.
 */
package com.syrorio.utils.gui.checktree;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class CheckNodeSelectionListener extends MouseAdapter {
    protected JTree tree;
    /**
     * Offsets subtracted from event coordinates before hit-testing, for a tree drawn away from the
     * listener's origin.
     */
    int lmargin = 0;
    int tmargin = 0;

    public CheckNodeSelectionListener(JTree in_tree) {
	tree = in_tree;
    }

    public CheckNodeSelectionListener(JTree in_tree, int leftMargin, int topMargin) {
    	tree = in_tree;
	lmargin = leftMargin;
	tmargin = topMargin;
	}

    protected JTree getTree() {
	return tree;
    }

    public void mouseReleased(MouseEvent e) {
	int x = e.getX();
	int y = e.getY();
	x = x - lmargin;
	y = y - tmargin;
	// Row is read before the toggle; it is only used to repaint when the first visible row
	// changes.
	int row = tree.getRowForLocation(x, y);
	TreePath path = tree.getPathForLocation(x, y);
	if (path == null)
	    return;
	if (path.getLastPathComponent() instanceof IconCheckNode) {
	    IconCheckNode node = (IconCheckNode)path.getLastPathComponent();
	    int indent = UIManager.getInt("Tree.leftChildIndent");
	    indent = indent + UIManager.getInt("Tree.rightChildIndent");
	    // Depth below the root: a path of three nodes gives 2, and 1 if the root is hidden. If the
	    // two indents were 7 and 11, the band would be 36 to 46 pixels for a depth of 2.
	    int pathCount = path.getPathCount() - 1;
	    if (!tree.isRootVisible())
		pathCount--;
	    // Only clicks on the check box area toggle the node
	    if ((x < (indent * pathCount)) || (x > (indent * pathCount + 10)))
		return;
	    boolean isSelected = !(node.isSelected());
	    node.setSelected(isSelected);
	    ((DefaultTreeModel) tree.getModel()).nodeChanged(node);
	    if (row == 0) {
		tree.revalidate();
		tree.repaint();
	    }
	}
    }
}
