/*
 * Shows license terms in a read-only, word-wrapped modal dialog with Accept and Decline buttons,
 * plus a "License Me" button when a LicenseEnterDialog is supplied. doesUserAccept opens the
 * dialog and, because it is modal, returns only after a button handler has set result and hidden
 * it. The terms come either from a file or from a string.
 */
package com.syrorio.utils.gui;

import com.syrorio.utils.StreamUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LicenseTermsDialog extends JDialog implements ActionListener {
  /**
   * Starts false, so closing the window without pressing a button counts as declining. A later
   * doesUserAccept call returns whatever value was left from before.
   */
  boolean result=false;

  JPanel main_panel = new JPanel();
  JPanel terms_panel = new JPanel();
  private JTextArea terms_area = new JTextArea();
  JScrollPane terms_pane = new JScrollPane(terms_area);

  JPanel buttons_panel = new JPanel();
  JButton accept = new JButton("Accept");
  JButton decline = new JButton("Decline");
  JButton license = new JButton("License Me");

  Frame frame;
  /**
   * May be null, in which case the "License Me" button is never added.
   */
  LicenseEnterDialog licenseMe;

  public LicenseTermsDialog(Frame frame, String title, File license_file) throws IOException {
    this(frame,title,license_file,null);
  }

  public LicenseTermsDialog(Frame frame, String title, File license_file, LicenseEnterDialog licenseMe) throws IOException {
    super(frame);
    this.frame = frame;
    this.licenseMe=licenseMe;

    FileInputStream fin = new FileInputStream(license_file);
    String license_terms = StreamUtils.readAllAsStringISO88951(fin);
    fin.close();

    terms_area.setText(license_terms);
    setTitle(title);
    initGraphics();
    initEventHandling();
  }

  public LicenseTermsDialog(Frame frame, String title, String license_terms) {
    this(frame,title,license_terms,null);
  }

  public LicenseTermsDialog(Frame frame, String title, String license_terms, LicenseEnterDialog licenseMe) {
    super(frame);
    this.frame = frame;
    terms_area.setText(license_terms);
    this.licenseMe=licenseMe;


    setTitle(title);
    initGraphics();
    initEventHandling();
  }


	/**
	 * frame must be non-null because its bounds are read here. For example, an owner at (100,50)
	 * sized 800x600 gives x = 100+400-320 = 180 and y = 50+300-200 = 150.
	 */
	public void setVisible(boolean b) {
 	  // Center a fixed size over the owner frame
 	  Rectangle r = frame.getBounds();
 	  int w = 640;
 	  int h = 400;
 	  int w2 = w/2;
 	  int h2 = h/2;
	  setBounds(r.x+r.width/2-w2,r.y+r.height/2-h2,w,h);
	  super.setVisible(b);
	}

  private void initGraphics() {
    // Modality makes setVisible(true) in doesUserAccept block until a handler hides the dialog.
    setModal(true);


    // terms_panel
    terms_area.setEditable(false);
    terms_area.setLineWrap(true);
    terms_area.setWrapStyleWord(true);
    terms_panel.setLayout(new BorderLayout());
    terms_panel.add("Center",terms_pane);

    // buttons panel
    buttons_panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttons_panel.add(accept);
    buttons_panel.add(decline);
	if (licenseMe!=null)
      buttons_panel.add(license);

    // Main panel
    main_panel.setLayout(new BorderLayout());
    main_panel.add("Center",terms_panel);
    main_panel.add("South",buttons_panel);


    // Add to content pane
    getContentPane().add(main_panel);
  }

  private void initEventHandling() {
    accept.addActionListener(this);
    decline.addActionListener(this);
	// The listener is registered even when the button is not shown, which does no harm because a
	// hidden button cannot fire.
	license.addActionListener(this);
  }

  public boolean doesUserAccept() {
    setVisible(true);
    return result;
  }

  public void actionPerformed(ActionEvent e) {
	Object o = e.getSource();
	if (o==accept) {
      result=true;
      setVisible(false);
	} else if (o==decline) {
      result=false;
      setVisible(false);
	} else if (o==license) {
	  // The licensed state is checked as soon as setVisible returns. If the user is not licensed,
	  // the terms dialog stays open and result is unchanged.
	  licenseMe.setVisible(true);
	  if (licenseMe.isLicensed()) {
        result=true;
        setVisible(false);
	  }
	}
  }
}
