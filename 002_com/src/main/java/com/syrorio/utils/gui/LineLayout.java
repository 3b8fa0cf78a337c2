/*
 * Lays out components in one row or one column, in the order they were added, on top of
 * GridBagLayout. Each add, remove or sort recomputes the constraints of every component from its
 * list index, and every cell gets equal weight.
 */
package com.syrorio.utils.gui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LineLayout extends GridBagLayout {
  public static final int HORIZONTAL = 0;
  public static final int VERTICAL = 1;
  ArrayList components = new ArrayList();
  int orientation;

  public void sortComponents(Comparator c) {
    Collections.sort(components,c);
    updateLayout();
  }

  public LineLayout(int orientation) {
	this.orientation=orientation;
  }


  /**
   * The constraints object is ignored, so position depends only on the order of insertion.
   */
  public void addLayoutComponent(Component comp, Object constraints) {
	addLayoutComponent("",comp);
  }

  public void addLayoutComponent(String name, Component comp) {
	components.add(comp);
	updateLayout();
  }

  public void removeLayoutComponent(Component comp) {
	// Removing a component shifts every later component back one cell on the next updateLayout.
	components.remove(comp);
	updateLayout();
  }

  private void updateLayout() {
	for (int i=0; i<components.size(); i++) {
      Component c = (Component)components.get(i);
      GridBagConstraints gbc = new GridBagConstraints();
      if (orientation==HORIZONTAL) {
		// In a horizontal line, component i goes to column i, stretches vertically and anchors
		// west. In a vertical line it goes to row i, stretches horizontally and anchors north.
		gbc = new GridBagConstraints(i,0,1,1,100.0,100.0,GridBagConstraints.WEST,GridBagConstraints.VERTICAL,new Insets(0,0,0,0),0,0);
      } else {
		gbc = new GridBagConstraints(0,i,1,1,100.0,100.0,GridBagConstraints.NORTH,GridBagConstraints.HORIZONTAL,new Insets(0,0,0,0),0,0);
      }

      setConstraints(c,gbc);
	}
  }
}
