package com.syrorio.utils.gui;

import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;

import javax.swing.JFrame;

/**
 * FullFrame
 * <p/>
 * A JFrame that is full AND capable of changing into full
 * screen (not native full screen) AND capable of changing into
 * decorated mode.
 * <p/>
 * The following modes are available:
 * EXCLUSIVE -- mode performed by exclusive mode full screen capability
 * FULL      -- the frame will have no frame/decorations AND will fill the
 * whole screen
 * DECORATED -- the frame will have regular decorations (like title bar,
 * close buttons, etc) and will be NOT full screen
 * <p/>
 * Usage: constructs or properties + setMode()
 */

public class FullFrame extends JFrame {
  public static final int EXCLUSIVE = 0;
  public static final int FULL = 1;
  public static final int DECORATED = 2;

  private GraphicsDevice device = null;
  private int mode = EXCLUSIVE;

  public FullFrame() {
    this("");
  }

  public FullFrame(String title) {
    this(title, EXCLUSIVE, true);
  }

  public FullFrame(String title, int mode, boolean setVisible) {
    super(title);
    fullframe_setup(mode, setVisible);
    setBackColor(Color.black);
  }

  public FullFrame(GraphicsConfiguration gc) {
    this("", gc);
  }

  public FullFrame(String title, GraphicsConfiguration gc) {
    this(title, EXCLUSIVE, gc);
  }

  public FullFrame(String title, int mode, GraphicsConfiguration gc) {
    super(title, gc);
    fullframe_setup(mode, true);
    setBackColor(Color.black);
  }

  private void fullframe_setup(int mode, boolean setVisible) {
    // exit the application when the frame is closed
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    // The default screen device is used even when the frame was built with its own
    // GraphicsConfiguration.
    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    device = env.getDefaultScreenDevice();
    setMode(mode, setVisible);
  }

  /**
   * Helper method to properly set the background of ALL
   * underlying components
   */
  public void setBackColor(Color c) {
    getContentPane().setBackground(c);
    setBackground(c);
  }

  /**
   * Any error while querying the device counts as not capable.
   */
  public boolean isFullScreenCapable() {
    try {
      return device.isFullScreenSupported();
    } catch (Throwable t) {
      return false;
    }
  }

  public void setMode(int mode) {
    setMode(mode, true);
  }

  /**
   * Modes fall through: EXCLUSIVE drops into FULL when exclusive mode is unsupported or throws,
   * and FULL drops into DECORATED if it throws. The mode field keeps the requested value, and only
   * the FULL branch overwrites it with FULL.
   */
  public void setMode(int mode, boolean setVisible) {
    try {
      boolean isDisp = this.isDisplayable();
      this.mode = mode;
      switch (mode) {
        case EXCLUSIVE: {
          // Decorations can only change while the frame is not displayable, so a shown frame is
          // disposed first.
          if (isDisp) this.dispose();
          try {
            if (device.isFullScreenSupported()) {
              this.setUndecorated(true);
              this.setResizable(false);
              // setFullScreenWindow shows the window itself, so the setVisible flag is not
              // consulted on this path.
              device.setFullScreenWindow(this);
              // Breaks only on success; otherwise execution continues into FULL.
              break;
            }
          } catch (Throwable t) {
            System.out.println("full screen mode failed " + t);
          }
        }
        case FULL: {
          if (isDisp) this.dispose();
          try {
            this.setUndecorated(true);
            this.setResizable(false);
            this.setLocation(0, 0);
            // Covers the default toolkit's screen size from the origin, which is the primary
            // screen.
            this.setSize(Toolkit.getDefaultToolkit().getScreenSize());
            if (setVisible) setVisible(true);
            this.mode = FULL;
            break;
          } catch (Throwable t) {
            System.out.println("fake full screen mode failed " + t);
          }
        }
        case DECORATED: {
          try {
            // get rid of full screen mode
            device.setFullScreenWindow(null);
            if (isDisp) this.dispose();
            this.setUndecorated(false);
            if (setVisible) setVisible(true);
          } catch (Throwable t) {
            System.out.println("decorated mode failed " + t);
          }
          // Runs even when the block above failed, so the decorated frame is always resizable.
          this.setResizable(true);
          break;
        }
      }

      // if already applied, make sure to show again
      if (isDisp) this.validate();

    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public int getMode() {
    return this.mode;
  }

}
