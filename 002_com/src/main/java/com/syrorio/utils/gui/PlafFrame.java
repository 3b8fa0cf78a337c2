package com.syrorio.utils.gui;

import javax.swing.JFrame;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * This class does a bit of work to try to set the look and feel appropriately
 * for the system upon which the code is run.
 */
public class PlafFrame extends JFrame  {
  static {
    // Runs once, when the class is first loaded and before any frame exists. It sets the system
    // look and feel for the whole UIManager. On failure the default look and feel stays.
    try {
      String lfname = UIManager.getSystemLookAndFeelClassName();
      ClassLoader loader=ClassLoader.getSystemClassLoader();
      Class c = loader.loadClass(lfname);
      UIManager.setLookAndFeel((LookAndFeel)c.newInstance());
    } catch (Exception e) {
      // Cannot set look and feel
    }
  }

  /**
   * Common constructor
   */
  public PlafFrame() {
    super();
  }

  public PlafFrame(String title) {
    super(title);
  }
}
