/*
 * Modal dialog that takes a typed license key and passes it to a LicenseGenerator. The
 * constructors load the standard and evaluation terms from two files, build the layout, and wire
 * OK, Cancel and the Enter key into one actionPerformed(Object) handler. On OK the key goes to
 * gen.setLicense. Only if gen.isLicensed() then holds is a LicenseTermsDialog shown with the
 * standard terms, and declining it empties the key again. The dialog hides itself once the terms
 * are accepted or on Cancel.
 */
package com.syrorio.utils.gui;

import com.syrorio.utils.StreamUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * LicenseEnterDialog
 * <p/>
 * Standard license enter dialog:  standard components
 * always used in standard way.
 *
 */

public class LicenseEnterDialog extends JDialog
    implements ActionListener, KeyListener {

  // usual stuff
  boolean result = false;

  JPanel main_panel = new JPanel();

  JPanel license_panel = new JPanel();
  JTextField text = new JTextField(25);

  JPanel buttons_panel = new JPanel();

  JButton accept = new JButton("OK");
  JButton cancel = new JButton("Cancel");

  Frame frame;
  LicenseGenerator gen;

  // placeholders until setLicenseTerms() loads the terms from files

  String LICENSE_STD = "(standard license terms)";

  /**
   * Like LICENSE_STD, this placeholder stays when setLicenseTerms throws, because the constructors
   * only print that exception.
   */
  String LICENSE_EVAL = "(evaluation license terms)";


  /**
   * Standard frame constructor
   *
   */
  public LicenseEnterDialog(JFrame frame, String title, LicenseGenerator gen,
                            File std_terms, File eval_terms) {
    super(frame);

    this.frame = frame;
    this.gen = gen;
    this.setTitle(title);

    try {
      // A missing or unreadable terms file is only printed, and the dialog is still built with
      // whatever terms were read.
      setLicenseTerms(std_terms, eval_terms);
    } catch (Exception e) {
      e.printStackTrace();
    }

    initGraphics();
    initEventHandling();
  }

  /**
   * Non-frame wrap
   *
   */
  public LicenseEnterDialog(JComponent frame, String title, LicenseGenerator gen,
                            File std_terms, File eval_terms) {
    super(JOptionPane.getFrameForComponent(frame));

    // getFrameForComponent returns a Frame, so the owner passed to super can be cast back and used
    // for centring.
    this.frame = (Frame) getOwner();
    this.gen = gen;
    this.setTitle(title);

    try {
      setLicenseTerms(std_terms, eval_terms);
    } catch (Exception e) {
      e.printStackTrace();
    }

    initGraphics();
    initEventHandling();
  }

  public boolean isLicensed() {
    return this.gen.isLicensed();
  }

  public void setVisible(boolean b) {
    if (b) {
      text.setText("");
    }
    // Centres a fixed 400x120 box on the owner frame, without clamping to the screen. A frame at
    // (100, 50) sized 800x600 gives x = 100 + 400 - 200 = 300 and y = 50 + 300 - 60 = 290.
    Rectangle r = frame.getBounds();
    int w = 400;
    int h = 120;
    int w2 = (w / 2);
    int h2 = (h / 2);
    this.setBounds(
        r.x + ((r.width) / 2) - w2,
        r.y + ((r.height) / 2) - h2,
        w,
        h);
    // Because the dialog is modal, showing it blocks the caller until OK or Cancel hides it.
    super.setVisible(b);  // show the dialog
  }


  /**
   * CALL THIS ! Usage:
   * <code>
   * <p/>
   * setLicenseTerms(new File("x"), new File("y"));
   * <p/>
   * </code>
   * <p/>
   * This loads the terms and keeps them in memory.
   *
   */
  public void setLicenseTerms(File std, File eval) throws IOException {
    // The standard file is read first. If it fails, both fields stay unchanged; if only the
    // evaluation file fails, LICENSE_STD has already been replaced.
    FileInputStream in = new FileInputStream(std);
    LICENSE_STD = StreamUtils.readAllAsStringISO88951(in);
    in.close();
    in = new FileInputStream(eval);
    LICENSE_EVAL = StreamUtils.readAllAsStringISO88951(in);
    in.close();
  }


  ////////////////////////////////////////////////////////////
  ////////////////////    GUI Construction  //////////////////
  ////////////////////////////////////////////////////////////

  private void initGraphics() {
    this.setModal(true);

    license_panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    license_panel.add(text);

    buttons_panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttons_panel.add(accept);
    buttons_panel.add(cancel);

    main_panel.setLayout(new BorderLayout());
    main_panel.add("North", new JLabel("Enter your license key here:"));
    main_panel.add("Center", license_panel);
    main_panel.add("South", buttons_panel);

    getContentPane().add(main_panel);
  }

  private void initEventHandling() {
    accept.addActionListener(this);
    cancel.addActionListener(this);
    text.addKeyListener(this);
  }

  ////////////////////////////////////////////////////////////
  ////////////////////    Event code        //////////////////
  ////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent e) {
    Object o = e.getSource();
    // Routes through the Object overload so keyPressed can reach the same path by passing the
    // accept button.
    actionPerformed(o);
  }

  public void actionPerformed(Object o) {

    if (o == accept) {
      try {
        // try to set license --- validity is checked afterwards
        gen.setLicense(text.getText().trim());
      } catch (Exception e) {
      }

      // Exceptions from setLicense are swallowed, so only this check decides the outcome.
      if (this.gen.isLicensed()) {

        LicenseTermsDialog terms_dialog = new LicenseTermsDialog(
            frame,
            "Terms and Conditions",
            LICENSE_STD);

        if (terms_dialog.doesUserAccept()) {
          setVisible(false);
        } else {
          // CLOBBER it ... must accept again to get back in
          try {
            // Replaces the entered key with an empty one, and the dialog stays open for another
            // try.
            gen.setLicense("");
          } catch (Exception e) {
          }
        }
      } else {

        // ADD SOME WAIT HERE, REGARDLESS, to discourage
        // quick brute-force hack searches
        try {
          Thread.sleep(500);
        } catch (Exception x) {
        }

        JOptionPane.showMessageDialog(
            this,
            "The License Key you entered was invalid - please try again",
            "Invalid License Key",
            JOptionPane.PLAIN_MESSAGE);
      }
    } else if (o == cancel) {
      this.setVisible(false);
    }
  }


  ////////////////////////////////////////////////////////////
  ////////////////////    Extra event code  //////////////////
  ////////////////////////////////////////////////////////////

  public void keyPressed(KeyEvent e) {
    if (e.getKeyCode() == KeyEvent.VK_ENTER) {
      // Enter in the key field acts as OK.
      actionPerformed(accept);
    }
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }
}
