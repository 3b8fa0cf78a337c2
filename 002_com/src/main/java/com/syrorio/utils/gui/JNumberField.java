package com.syrorio.utils.gui;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.JTextField;

/**
 * JNumberField
 * <p/>
 * Special number field for use in Double, integer, or long
 * format
 * <p/>
 * *Very* useful for numbers that will be read back in
 * using Double, Integer, or Long.parse*()
 * <p/>
 * Very useful for scalar parameters!
 * <p/>
 * Expected use:
 * <code>
 * <p/>
 * JNumberField field = new JNumberField(10, JNumberField.DOUBLE);
 * double value = Double.parseDouble(field.getText());
 * <p/>
 * </code>
 * <p/>
 * Or with JLabels, etc
 * <p/>
 * <code>
 * <p/>
 * JNumberField field = new JNumberField(10, JNumberField.DOUBLE);
 * JLabel x_1 = new JLabel("X(1) value: ");
 * <p/>
 * </code>
 *
 */
public class JNumberField extends JTextField {

  public static final int DOUBLE = 0;
  public static final int INTEGER = 1;
  public static final int LONG = 2;

  /**
   * Kept at 1 or more by setPrecision; it only affects DOUBLE fields.
   */
  private int precision = 4; // default, used if DOUBLE and set later

  /**
   * Any other value than the three constants skips both type and bounds checks.
   */
  private int type = LONG;  // default

  /**
   * Last valid text, restored whenever the field becomes invalid
   */
  private String oldValidText = "0";

  private long min_l_value = Long.MIN_VALUE;
  private long max_l_value = Long.MAX_VALUE;
  private double min_d_value = -Double.MAX_VALUE;
  private double max_d_value = Double.MAX_VALUE;

  public JNumberField(int type) {
    this.type = type;
    internalConstructor();
  }

  public JNumberField(int columns, int type) {
    super(columns);
    this.type = type;
    internalConstructor();
  }

  public JNumberField(String initialValue, int type) {
    super(initialValue);
    this.type = type;
    internalConstructor();
  }

  public JNumberField(String initialValue, int columns, int type) {
    super(initialValue, columns);
    this.type = type;
    internalConstructor();
  }

  public void setPrecision(int precision) {
    this.precision = precision;
    // Does not revalidate; the new precision applies on the next validatePrecision.
    if (precision < 1) this.precision = 1;
  }

  public int getPrecision() {
    return precision;
  }

  /**
   * Define valid ranges for this field --- min to max
   * value is *inclusive*
   */
  public void setMaximum(double value) {
    max_d_value = value;
    // The cast truncates toward zero and saturates, e.g. 9.7 gives 9, and 1e30 gives
    // Long.MAX_VALUE.
    max_l_value = (long) value;
    validateSelf();
  }

  public void setMaximum(long value) {
    max_l_value = value;
    // *easily* could be greater than "largest" double!!!!!!!!!!!!!
    if (value > Double.MAX_VALUE) max_d_value = Double.MAX_VALUE;
    else max_d_value = value;
    validateSelf();
  }

  public void setMaximum(int value) {
    setMaximum((long) value);
  }


  public void setMinimum(double value) {
    min_d_value = value;
    min_l_value = (long) value;
    validateSelf();
  }

  public void setMinimum(long value) {
    min_l_value = value;
    // keep within the double range, mirroring setMaximum
    if (value < -Double.MAX_VALUE) min_d_value = -Double.MAX_VALUE;
    else min_d_value = value;
    validateSelf();
  }

  public void setMinimum(int value) {
    setMinimum((long) value);
  }

  /**
   * Special setText() validates with current valid ranges
   * etc
   * <p/>
   * super.setText() will not !
   * <p/>
   * can also be used to validate current field
   *
   */
  public void setAndCheckText(String s) {
    super.setText(s);
    validateSelf();
  }

  /**
   * Validates the initial text before listeners exist, so a bad initial value is replaced with "0"
   * at construction.
   */
  private void internalConstructor() {
    validateSelf();
    this.addFocusListener(new FocusHandler());
    this.addKeyListener(new KeyHandler());
  }

  // should only be one of these or not work
  private void checkType() {
    if (type == DOUBLE) return;
    if (type == INTEGER) return;
    if (type == LONG) {
      return;
    }
    System.out.println("***Warning: invalid type for JNumberField");
  }

  /**
   * Note doubles can be a problem:  formatting etc, only
   * deal with *simple way*
   */
  private void validateBounds(double value) {
    // Clamps by replacing the text with the bound formatted by string concatenation, e.g. a
    // minimum of 5 becomes "5.0".
    if (min_d_value > value) {
      setText("" + min_d_value);
    }
    if (max_d_value < value) {
      setText("" + max_d_value);
    }
  }

  private void validateBounds(int value) {
    if (min_l_value > value) {
      setText("" + min_l_value);
    }
    if (max_l_value < value) {
      setText("" + max_l_value);
    }
  }

  private void validateBounds(long value) {
    if (min_l_value > value) {
      setText("" + min_l_value);
    }
    if (max_l_value < value) {
      setText("" + max_l_value);
    }
  }

  private void validateBounds() {
    // Empty text and a lone minus sign stay allowed here; focusLost is what refills them.
    if (getText().equals("") || getText().equals("-")) return;
    if (type == DOUBLE) validateBounds(Double.parseDouble(getText()));
    else if (type == LONG) validateBounds(Long.parseLong(getText()));
    else if (type == INTEGER) validateBounds(Integer.parseInt(getText()));
  }

  private void validateSelf() {
    // Type check first, so precision rounding only sees text that parsed as a number.
    validateSelfNoPrecision();
    validatePrecision();
  }

  /**
   * Type validation runs before bounds, because it restores the last parseable text, which
   * validateBounds then parses without failing.
   */
  private void validateSelfNoPrecision() {
    if (type == DOUBLE) {
      validateDouble();
    } else if (type == LONG) {
      validateLong();
    } else if (type == INTEGER) {
      validateInteger();
    }
    validateBounds();
  }


  /**
   * Separate "internal" validation from precision.
   * This can be *manually* applied to maintain precision even
   * though typing behavior that does not require this functionality
   */
  public void validatePrecision() {
    // only the iffy double -- actually, Long for large counting
    // numbers MIGHT be a problem (very large), but precision
    // is a double problem !!!  (or long double problem TOO)
    if (type == DOUBLE) {
      try {
        // Text that does not parse is left untouched.
        double d = Double.parseDouble(getText());
        setText(rounder(d));
      } catch (Exception e) {
      }
      ;  // probably wasn't there
    }
  }


  /**
   * Warning: leading zeroes can cause misleading odd behaviour
   * (e.g. "0000" is accepted as 0)
   */
  private void validateInteger() {
    String text = getText();
    // A lone minus sign is the start of a negative number.
    if (text.equals("") || text.equals("-")) return;
    try {
      Integer.parseInt(text);
      // Remembered as the fallback for the next invalid edit.
      oldValidText = text;    // all OK
    } catch (NumberFormatException x) {
      // sorry, invalid
      setText(oldValidText);
    }
    this.repaint();
  }

  private void validateLong() {
    String text = getText();
    if (text.equals("") || text.equals("-")) return;
    try {
      Long.parseLong(text);
      oldValidText = text;    // all OK
    } catch (NumberFormatException x) {
      // sorry, invalid
      setText(oldValidText);
    }
    this.repaint();
  }

  private void validateDouble() {
    String text = getText();
    if (text.equals("") || text.equals("-")) return;

    // check explicitly numbers "f" or "d" at the end
    if (text.toLowerCase().endsWith("f") ||
        text.toLowerCase().endsWith("d")) {
      // don't allow this sort of thing
      text = oldValidText;
      // Double.parseDouble would accept a trailing type suffix such as "2.5d"; such text is
      // replaced by the last valid value, and that value is what gets checked below.
      setText(oldValidText);
    }

    try {
      Double.parseDouble(text);
      oldValidText = text;    // all OK
    } catch (NumberFormatException x) {
      // sorry, invalid
      setText(oldValidText);
    }
    this.repaint();
  }


  ////////////////////////////////////////////////////////////
  ////////////////////    Event Classes     //////////////////
  ////////////////////////////////////////////////////////////

  public class KeyHandler implements KeyListener {
    /**
     * keyPressed and keyTyped fire before the character reaches the text, so the keyReleased pass
     * is the one that sees the new content.
     */
    public void keyReleased(KeyEvent e) {
      validateSelfNoPrecision();
    }

    public void keyPressed(KeyEvent e) {
      validateSelfNoPrecision();
    }

    public void keyTyped(KeyEvent e) {
      validateSelfNoPrecision();
    }

  }

  public class FocusHandler implements FocusListener {
    public void focusGained(FocusEvent e) {
    }

    /**
     * Precision is not applied on focus loss, only by validateSelf or an explicit
     * validatePrecision.
     */
    public void focusLost(FocusEvent e) {
      String text = getText();
      // don't allow it to lose a blank field or a lone minus sign
      if (text.equals("") || text.equals("-")) setText(oldValidText);
      validateSelfNoPrecision();
    }
  }

  // rounds to the current precision.
  // This handles NAN, Error, Infinity formatting too!
  private String rounder(double value) {
    // Non-finite values get labels, because new BigDecimal throws on NaN and infinity.
    if (Double.isNaN(value)) {
      return "Error";
    } else if (Double.isInfinite(value)) {
      if (value > 0) return "+ Infinity";
      else return "- Infinity";
    }

    // Builds "#." plus one zero per digit. With precision 4, the pattern is "#.0000", and 3.14159
    // formats as "3.1416". Values below 1 lose the leading zero, so 0.5 gives ".5000".
    StringBuffer formatString = new StringBuffer("#.");
    for (int i = 0; i < precision; i++) {
      formatString.append("0");
    }
    try {
      // A point as the decimal separator whatever the locale, as Double.parseDouble reads it.
      DecimalFormat tmp = new DecimalFormat(formatString.toString(), new DecimalFormatSymbols(Locale.US));
      // Rounds the exact binary value half-even to precision places before formatting, so the
      // formatter's own rounding has nothing left to do.
      return trimZeroes(tmp.format(
          (new BigDecimal(value).setScale(precision,
                                          BigDecimal.ROUND_HALF_EVEN)).doubleValue()));
    } catch (NumberFormatException e) {
      return "Error";
    }
  }


  public String trimZeroes(String s) {
    // Strips zeros only while two remain; "2.5000" becomes "2.50", and one trailing zero is always
    // kept.
    while (s.endsWith("00")) {
      s = s.substring(0, s.length() - 1);
    }
    return s;
  }


}
