/*
 * Builds a fixed-size icon panel whose border switches from empty to a light gray line while the
 * mouse is over it.
 */
package com.syrorio.utils.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * A small icon button sized to its image that shows a border while the
 * mouse is over it.
 */
public class SimpleButton extends JPanel {
  /**
   * Both borders are one pixel wide, so swapping them on hover leaves the icon in the same place.
   */
  static final Border LIGHT_BORDER = BorderFactory.createEmptyBorder(1,1,1,1);
  static final Border DARK_BORDER = BorderFactory.createLineBorder(Color.LIGHT_GRAY);

  private Dimension size;
  private JLabel imageLabel;

  /**
   * All three size getters return the same fixed size, so layout managers cannot stretch or shrink
   * the button.
   */
  public Dimension getPreferredSize() {
    return size;
  }

  public Dimension getMinimumSize() {
    return size;
  }

  public Dimension getMaximumSize() {
    return size;
  }

  public SimpleButton(String toolTip, Icon image) {
    setLayout(new GridLayout(1,1));
    imageLabel = new JLabel(image);
    add(imageLabel);
    // The icon's size is padded by 3 pixels in each direction, so a 16x16 icon gives a 19x19
    // button.
    size = new Dimension(image.getIconWidth()+3,image.getIconHeight()+3);
    setPreferredSize(size);
    setMinimumSize(size);
    setMaximumSize(size);
    setSize(size);
    setToolTipText(toolTip);
    setBorder(LIGHT_BORDER);

    MouseAdapter mouseListener = new MouseAdapter() {
      public void mouseEntered(MouseEvent e) {
        setBorder(DARK_BORDER);
      }
      public void mouseExited(MouseEvent e)  {
        setBorder(LIGHT_BORDER);
      }
      public void mousePressed(MouseEvent e)  { }
    };
    addMouseListener(mouseListener);
  }
}
