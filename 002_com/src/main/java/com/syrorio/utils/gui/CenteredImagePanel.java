package com.syrorio.utils.gui;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Centered ImagePanel
 * <p/>
 * This is an image panel that will **center** the image
 * in the given space, if there is more space than
 * this slogan
 *
 */
public class CenteredImagePanel extends JPanel {
  Image img;  // java.awt version image
  JPanel subpanel = new JPanel();  // for hierarchical layouting

  public CenteredImagePanel(ImageIcon img) {
    super();
    GridBagLayout gbl = new GridBagLayout();
    setLayout(gbl);
    add(subpanel);
    // One cell weighted 100/100, centred and not filled, keeps the subpanel at its preferred size
    // in the middle of whatever space the panel gets.
    gbl.setConstraints(subpanel, new GridBagConstraints(0, 0, 1, 1, 100, 100, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    subpanel.setLayout(new GridLayout(1, 1));
    JLabel tmpslogan = new JLabel(img);
    subpanel.add(tmpslogan);
    setBackground(Color.black);
  }

}
