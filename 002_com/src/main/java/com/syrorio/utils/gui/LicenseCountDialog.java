package com.syrorio.utils.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * LicenseCountDialog
 * <p/>
 * Standard "countdown" message for evaluation use.
 * <p/>
 * Hopefully useful for all apps using license manager.
 *
 */
public class LicenseCountDialog extends JDialog

    implements
    ActionListener,
    Runnable {

  // usual stuff
  boolean result = false;

  JPanel main_panel = new JPanel();

  JLabel icon_text = new JLabel("", SwingConstants.CENTER);

  JLabel notes_text = new JLabel("", SwingConstants.CENTER);

  JLabel usage_text = new JLabel("", SwingConstants.CENTER);

  JPanel buttons_panel = new JPanel();

  JButton accept = new JButton("OK");

  Frame frame;

  String notes;

  ImageIcon notes_icon;

  String before_text, after_text;

  int max;
  long cwait;

  private void setString(int count) {
    usage_text.setText(before_text + count + after_text);
  }


  /**
   * Count up used times (to simulate some cpu work) and
   * DO SOMETHING every hit
   * <p/>
   * Here, it is our regular evaluation screen, counting up
   * to max, waiting cwait milliseconds per step
   * <p/>
   * ALSO, add more evaluation info
   *
   */

  public LicenseCountDialog(
      Frame frame,
      String title,
      String text_before,
      String text_after,
      int max, long cwait,
      String notes,
      ImageIcon icon
  ) {
    super(frame);
    this.frame = frame;
    this.notes = notes;
    this.notes_icon = icon;
    this.before_text = text_before;
    this.after_text = text_after;
    this.max = max;
    this.cwait = cwait;
    // Fills the label with the 0 count before layout, so pack sees real text.
    this.setString(0);
    this.setTitle(title);

    initGraphics();
    initEventHandling();

    // Counting starts as soon as the dialog is built, before it is shown.
    new Thread(this).start();
  }

  /**
   * Per-step wait in milliseconds. The first 20 uses are free, then 500 ms is added per extra use,
   * with the total capped at 23000 and spread over eval_uses steps. 40 uses give 10000/40 = 250
   * ms. 100 uses give 23000/100 = 230 ms. 20 or fewer, zero or negative uses all end at 1.
   */
  public static int getStandardWait(int eval_uses) {
    int eval_wait = 1;
    final int SOME_UNTIMED_SECONDS = 20;
    final int RESULTANT_WAIT_FOR_THESE_SECONDS = 23000;
    int overall_wait = 0;
    if (eval_uses - SOME_UNTIMED_SECONDS > 0) {
      overall_wait = (eval_uses - SOME_UNTIMED_SECONDS) * 500; // half a second per use beyond the untimed ones
    }
    // cap the overall wait
    if (overall_wait > RESULTANT_WAIT_FOR_THESE_SECONDS) {
      overall_wait = RESULTANT_WAIT_FOR_THESE_SECONDS;
    }
    // now distribute into each single (guess)
    eval_wait = (int) (((double) overall_wait) / (double) eval_uses);
    // final sanity check
    if (eval_wait < 1) {
      eval_wait = 1;
    }
    return eval_wait;
  }

  public LicenseCountDialog(
      Frame frame,
      String title,
      String text_before,
      String text_after,
      int eval_uses
  ) {
    this(
        frame,
        title,
        text_before,
        text_after,
        eval_uses,
        getStandardWait(eval_uses)
    );
  }

  /**
   * Essential for any LICENSE expired screen:  these
   * are the *STANDARD* params used to set the count
   * to be displayed and the wait per step.
   *
   */

  public LicenseCountDialog(
      Frame frame,
      String title,
      String text_before,
      String text_after,
      int max,
      long cwait
  ) {
    this(frame, title, text_before, text_after, max, cwait, "", null);
  }

  public void setVisible(boolean b) {
    // only permit hiding once the count has finished
    if (b == false && !accept.isEnabled()) return;

    pack();
    Rectangle mine = this.getBounds();
    Rectangle r = frame.getBounds();
    int w = 350;
    int h = 130;
    int w2 = (w / 2);
    int h2 = (h / 2);
    // Centres on the owner using the fixed 350x130 offsets, so a packed size larger than that sits
    // right of and below centre.
    this.setBounds(
        r.x + ((r.width) / 2) - w2,
        r.y + ((r.height) / 2) - h2,
        Math.max(mine.width, w),
        Math.max(mine.height, h)
    );
    super.setVisible(b);
  }

  private void initGraphics() {
    this.setModal(true);

    buttons_panel.setLayout(new FlowLayout(FlowLayout.CENTER));
    buttons_panel.add(accept);
    // Enabled only by run() once the count passes max.
    accept.setEnabled(false);

    // now ready for main entry screen-like stuff
    icon_text.setIcon(notes_icon);
    notes_text.setText(notes);

    JPanel tmp = new JPanel();
    tmp.setLayout(new GridLayout(2, 1));
    tmp.add(icon_text);
    tmp.add(notes_text);
    notes_text.setFont(notes_text.getFont().deriveFont(Font.BOLD));

    main_panel.setLayout(new BorderLayout());
    main_panel.add("North", tmp);
    main_panel.add("Center", usage_text);
    main_panel.add("South", buttons_panel);

    getContentPane().add(main_panel);
  }

  private void initEventHandling() {
    accept.addActionListener(this);
  }

  ////////////////////////////////////////////////////////////


  ////////////////////////////////////////////////////////////

  public void actionPerformed(ActionEvent e) {

    Object o = e.getSource();

    if (o == accept) {
      this.setVisible(false);
    }
  }


  /**
   * counts up to max, then enables the OK button
   */
  public void run() {
    int count = 0;
    do {
      // Shows 0 through max, then enables OK after showing max. The sleeps total max times cwait,
      // e.g. 40 × 250 ms = 10 s.
      this.setString(count++);
      if (count > max) {
        accept.setEnabled(true);
        break;
      }

      // OK, WAIT A CLOCKTICK for real performance hit
      try {
        Thread.sleep(cwait);
      } catch (Exception x) {
      }
    } while (true);
  }

}
