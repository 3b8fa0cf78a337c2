package com.syrorio.utils.gui;

import java.awt.GraphicsConfiguration;

import javax.swing.LookAndFeel;
import javax.swing.UIManager;

/**
 * This uses the standard Swing look and feel appropriate for the
 * current OS as its default.
 */
public class PlafFullFrame extends FullFrame  {
  static {
    // Same one-time global look and feel setup as PlafFrame. Whichever class loads first applies
    // it, and both set the same value.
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
    public PlafFullFrame() {
        super();
    }
    public PlafFullFrame(String title) {
        super(title);
    }
    public PlafFullFrame(String title,int mode) {
        super(title,mode,true);
    }

    /**
     * Common constructor
     */
    public PlafFullFrame(GraphicsConfiguration gc) {
        super(gc);
    }
    public PlafFullFrame(String title,GraphicsConfiguration gc) {
        super(title,gc);
    }
    public PlafFullFrame(String title,int mode,GraphicsConfiguration gc) {
        super(title,mode,gc);
    }
}
