package com.syrorio.utils.gui;

import java.awt.Component;
import java.awt.Rectangle;

import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

/**
 * GuiUtils
 * <p/>
 * General utils for the GUI.
 *
 */
public class GuiUtils {
  /**
   * Scrolls the given JScrollPane down to the bottom, revalidating and
   * repainting the pane both before and after moving the vertical scroll bar.
   *
   */
  public static void scrollToBottom(JScrollPane scroll) {
    // The first validation updates the scroll bar maximum for newly added content, so the jump
    // below reaches the real end.
    scroll.invalidate();
    scroll.validate();
    scroll.repaint();
    JScrollBar vbar = scroll.getVerticalScrollBar();
    // The scroll bar model clamps the value to maximum minus extent, which shows the last page.
    vbar.setValue(vbar.getMaximum());
    scroll.invalidate();
    scroll.validate();
    scroll.repaint();
  }

  /**
   * Given this_component, centre it on the component parent_component
   * with the given width and height w,h, keeping it on the screen
   *
   */
  public static void centreComponent(Component this_component, Component parent_component, int w, int h) {
    Rectangle r = parent_component.getBounds();
    int X = r.x + ((r.width) / 2) - (w / 2);
    int Y = r.y + ((r.height) / 2) - (h / 2);
    // Only the left and top edges are clamped; for example, a parent at x=0, width 200, with w=400
    // gives X=-100, moved to 0. The right and bottom edges can still run off screen.
    X = Math.max(0, X);
    Y = Math.max(0, Y);
    this_component.setBounds(X, Y, w, h);
  }

}
