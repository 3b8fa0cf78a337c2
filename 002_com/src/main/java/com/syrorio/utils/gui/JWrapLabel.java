/*
 * Caps a label's preferred width at minWidth, keeping the height the label itself asks for.
 */
package com.syrorio.utils.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * JWrapLabel
 * <p/>
 * Wrapping label
 *
 */
public class JWrapLabel extends JLabel {
  int minWidth = 1;

  public JWrapLabel(int minWidth) {
    super();
    this.minWidth = minWidth;
  }

  public JWrapLabel(String text) {
    super(text);
  }

  public JWrapLabel(Icon icon, String text) {
    super(text);
    this.setIcon(icon);
  }

  public Dimension getPreferredSize() {
    Dimension superPreferred = super.getPreferredSize();
    // With minWidth 200 and text wanting 350 pixels, this gives 200. The String and Icon
    // constructors leave minWidth at 1.
    return new Dimension((int) Math.min(minWidth, superPreferred.getWidth()),
                         (int) superPreferred.getHeight());
  }

}
