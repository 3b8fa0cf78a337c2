/*
 * Opens a frame that shows a logo first and switches to application content when showUI is called.
 * Callers fill the content panel through the overridden getContentPane while the logo is still on
 * screen. showUI then waits, if needed, until at least min_time milliseconds have passed since
 * construction, and swaps the content in.
 */
package com.syrorio.utils.gui;

import com.syrorio.utils.ImageLoader;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

public class LogoFrame extends PlafFrame {
  String path;
  JPanel mainpanel = new JPanel();
  JPanel logopanel = new JPanel();
  JPanel contentpanel = new JPanel();
  JPanel subpanel = new JPanel();
  /**
   * The earliest time, in epoch milliseconds, at which showUI may replace the logo.
   */
  long not_before=0L;

  public LogoFrame(String title, Rectangle bounds) {
    this(title,"images/moogslogan_large.gif",bounds,1500);
  }

  public LogoFrame(String title, Rectangle bounds, Image icon) {
    this(title,"images/moogslogan_large.gif",bounds,1500,icon);
  }

  public LogoFrame(String title, String logoPath, Rectangle bounds, long min_time) {
    this(title,logoPath,bounds,min_time,null);
  }

  public LogoFrame(String title, String logoPath, Rectangle bounds, long min_time, Image icon) {
   super(title);
   if (icon!=null) {
     setIconImage(icon);
   }
   setTitle(title);
   path = logoPath;
   // For example, min_time 1500 means a showUI call made 400 ms after construction sleeps for
   // about 1100 ms.
   not_before = System.currentTimeMillis()+min_time;
   setBounds(bounds);
   mainpanel.setLayout(new GridLayout(1,1));
   contentpanel.setLayout(new GridLayout(1,1));
   // super is needed here because this class's getContentPane returns contentpanel, not the
   // frame's real content pane.
   super.getContentPane().add(mainpanel);
   initLogoPanel();
   showLogo();
   setVisible(true);
   doLayout();
   repaint();
  }

  private void initLogoPanel() {
    GridBagLayout gbl = new GridBagLayout();
    logopanel.setLayout(gbl);
    subpanel.setLayout(new GridLayout(1,1));
    // Fill NONE keeps the slogan panel at its natural size, centred in the bordered logo area.
    gbl.setConstraints(subpanel,new GridBagConstraints(0,0,1,1,100,100,GridBagConstraints.CENTER,GridBagConstraints.NONE,new Insets(0,0,0,0),0,0));
    logopanel.add(subpanel);
    JLabel tmpslogan = new JLabel(ImageLoader.getImageIcon(path));
    logopanel.setBorder(new EtchedBorder(EtchedBorder.LOWERED));
    subpanel.add(tmpslogan);
    subpanel.setBorder(new LineBorder(Color.black,2));
    logopanel.setBackground(new Color(255,229,0));
    subpanel.setBackground(new Color(255,128,0));
  }

  /**
   * There are two ways to get the contentpane from a frame
   * depending on the desired content.
   */
  public Container getContentPane() {
    // Returns the inner panel, not the frame's real content pane, so components added by callers
    // appear only after showUI.
    return contentpanel;
  }

  public void showLogo() {
    // mainpanel uses a 1x1 grid, so it is emptied before each swap to hold a single view.
    mainpanel.removeAll();
    mainpanel.add(logopanel);
    mainpanel.doLayout();
    mainpanel.repaint();
  }

  public void showUI() {
    if (System.currentTimeMillis()<not_before) {
      try {
        // Clamped to at least 1 ms in case the deadline passes between the check and this call.
        // The sleep blocks the calling thread, and an interrupt just ends the wait early.
        Thread.sleep(Math.max(1L,not_before-System.currentTimeMillis()));
      } catch (Exception e) {
        // Do nothing
      }
    }
    mainpanel.removeAll();
    mainpanel.add(contentpanel);
    mainpanel.validate();
    mainpanel.repaint();
  }

}
