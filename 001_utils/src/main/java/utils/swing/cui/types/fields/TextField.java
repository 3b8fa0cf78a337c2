/*
 * Single-line form text field whose integer subtype chooses the component, the content validator
 * and a keystroke filter. fromXML maps the subType attribute to one of the *_TYPE codes, builds
 * the field, and then applies the required flag, size constraints, default text and example text
 * in that order. toXML writes the Default, Example, Required and SizeConstraints children back.
 * Validators check the whole text, while the nested RestrictedKeyListener classes drop disallowed
 * characters as they are typed. The min and max bounds use -1 to mean unset.
 */
package utils.swing.cui.types.fields;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.w3c.dom.Element;

import utils.swing.components.MessagePasswordTextField;
import utils.swing.components.MessageTextField;
import utils.swing.components.documents.MaxLengthTextDocument;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.swing.cui.validators.TextFieldLengthValidator;
import utils.swing.cui.validators.TextFieldRegexContentValidator;
import utils.xml.XML14Util;

public class TextField extends AbstractField
{
   public static final String TEXTFIELD_TYPE="textfield";

   /**
    * Subtype codes. nameToSubType and subTypeToName convert them to and from the XML subType
    * names, and ANY_TYPE maps to null.
    */
   public static final int ANY_TYPE=0;
   public static final int INTEGER_TYPE=1;
   public static final int FLOAT_TYPE=2;
   public static final int LETTER_TYPE=3;
   public static final int ALPHANUMERIC_TYPE=4;
   public static final int EMAIL_TYPE=5;
   public static final int URL_TYPE=6;
   public static final int PASSWORD_TYPE=7;

   //--------------------------------------------------
   // INSTANCE VARS
   //--------------------------------------------------
   protected JTextField textField;
   /**
    * Has no initializer for the same reason as textField; see TextAreaField for the rule. Null
    * means no Default element is written.
    */
   private String defaultValue=null;
   private String exampleValue=null;
   /**
    * Character bounds set by setLengthConstraints. -1 means the bound is unset, and it is also the
    * value a failed parse in fromXML produces.
    */
   private int min=-1;
   private int max=-1;
   private boolean isRequired=false;

   /**
    * retrieve the JTextField value
    *
    * @return String
    */
   public String getTextFieldValue()
   {
      return textField.getText();
   }

   //--------------------------------------------------
   // TYPED FIELD METHODS
   //--------------------------------------------------
   public void toXML(StringBuffer buffer, int tabs)
   {
      //<TextField label="Name" subType="letter">
      //  <Default>default text</Default>
      //  <Example>example text</Example>
      //  <Required>true</Required>
      //  <SizeConstraints max="255" min="1" />
      //</TextField>
      if (defaultValue!=null)
      {
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<Default>").append(XML14Util.escape(defaultValue)).append("</Default>\n").toString());
      }
      if (exampleValue!=null)
      {
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<Example>").append(XML14Util.escape(exampleValue)).append("</Example>\n").toString());
      }
      if (isRequired)
      {
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<Required>").append(Boolean.toString(true)).append("</Required>\n").toString());
      }
      // Written when either bound is set: min=1 with no max gives max="-1" min="1", which fromXML
      // parses back to the same values.
      if ((min!=-1)||(max!=-1))
      {
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<SizeConstraints max=\"").append(max).append("\" min=\"").append(min).
                      append("\" />\n").toString());
      }
   }

   public static CUIField fromXML(Element element, ChangeListener cl)
   {
      //<TextField label="Name" subType="letter">
      //  <Default>default text</Default>
      //  <Example>example text</Example>
      //  <Required>true</Required>
      //  <SizeConstraints min="1" max="50" />
      //</TextField>
      String label=element.getAttribute("label");
      int subType=ANY_TYPE;
      // getAttribute returns an empty string for a missing attribute, so a missing or empty
      // subType leaves ANY_TYPE; an unknown name also gives ANY_TYPE through nameToSubType.
      if ((element.getAttribute("subType")!=null)&&(element.getAttribute("subType").length()>0))
      {
         subType=nameToSubType(element.getAttribute("subType"));
      }
      TextField type=new TextField(label, cl, subType);
      // Any Required text other than "false", ignoring case and surrounding spaces, makes the
      // field required. A missing element counts as "false".
      if (!XML14Util.getChildText(element, "Required", "false").trim().equalsIgnoreCase("false")) {type.setRequired(true);}
      Element sizeConstraintsElement=XML14Util.getChildByName(element, "SizeConstraints");
      if (sizeConstraintsElement!=null)
      {
         String minString=sizeConstraintsElement.getAttribute("min");
         String maxString=sizeConstraintsElement.getAttribute("max");
         int min=-1;
         // A missing min attribute comes back as "", which fails to parse, prints a stack trace
         // and leaves -1; for example, <SizeConstraints max="50" /> gives max 50 and min -1.
         try
         {
            min=Integer.parseInt(minString);
         }
         catch (Throwable t)
         {
            t.printStackTrace();
            min=-1;
         }
         int max=-1;
         try
         {
            max=Integer.parseInt(maxString);
         }
         catch (Throwable t)
         {
            t.printStackTrace();
            max=-1;
         }
         // The arguments go maximum first, then minimum.
         type.setLengthConstraints(max, min);
      }
      // Set after the length constraints, whose new document would drop the text.
      type.setDefaultValue(XML14Util.getChildText(element, "Default", null));
      type.setExampleValue(XML14Util.getChildText(element, "Example", null));
      return type;
   }

   public TextField(String label, ChangeListener listener)
   {
      this(label, listener, ANY_TYPE);
   }

   public TextField(String label, ChangeListener listener, int subType)
   {
      // The public constructors pass TEXTFIELD_TYPE as the id to the protected constructor.
      this(TEXTFIELD_TYPE, subType, label, listener);
   }

   @Override
   public ResultPair getReadableFilledOutData(ResourceBundle bundle)
   {
      return new ResultPair(label, textField.getText());
   }

   @Override
   public void setStorableFilledOutData(ResultPair data)
   {
      if (textField instanceof MessageTextField)
      {
         ((MessageTextField)textField).programmaticallyEnterText(data.getValue());
      }
      else
      {
         textField.setText(data.getValue());
      }
   }

   @Override
   public ResultPair getStorableFilledOutData()
   {
      return new ResultPair(label, textField.getText());
   }

   protected static int nameToSubType(String subTypeName)
   {
      // A null or unrecognised name returns ANY_TYPE. Both "alphanumeric" and "alphanumberic" give
      // ALPHANUMERIC_TYPE, but subTypeToName writes back only "alphanumeric".
      if (subTypeName==null) return ANY_TYPE;
      if (subTypeName.equals("integer")) return INTEGER_TYPE;
      else if (subTypeName.equals("float")) return FLOAT_TYPE;
      else if (subTypeName.equals("letter")) return LETTER_TYPE;
      else if (subTypeName.equals("alphanumeric")||subTypeName.equals("alphanumberic")) return ALPHANUMERIC_TYPE;
      else if (subTypeName.equals("email")) return EMAIL_TYPE;
      else if (subTypeName.equals("url")) return URL_TYPE;
      else if (subTypeName.equals("password")) return PASSWORD_TYPE;
      else return ANY_TYPE;
   }

   protected String subTypeToName()
   {
      // ANY_TYPE and unknown codes give null, the same as having no subType name.
      switch (subType)
      {
         case ANY_TYPE:
         {
            return null;
         }
         case INTEGER_TYPE:
         {
            return "integer";
         }
         case FLOAT_TYPE:
         {
            return "float";
         }
         case LETTER_TYPE:
         {
            return "letter";
         }
         case ALPHANUMERIC_TYPE:
         {
            return "alphanumeric";
         }
         case EMAIL_TYPE:
         {
            return "email";
         }
         case URL_TYPE:
         {
            return "url";
         }
         case PASSWORD_TYPE:
         {
            return "password";
         }
         default:
         {
            return null;
         }
      }
   }

   protected TextField(String id, int subType, String label, ChangeListener listener)
   {
      super(id, subType, label, listener);
      // Every keystroke also reaches proxyChangeListener, on top of any subtype filter.
      textField.addKeyListener(proxyChangeListener);
   }

   protected void initValidatorsForSubType()
   {
      // Each subtype other than ANY and PASSWORD adds one regex validator for the whole text.
      // INTEGER, FLOAT, LETTER and ALPHANUMERIC also add a shared key filter. EMAIL and URL rely
      // on the validator alone, and ANY, PASSWORD and unknown codes add nothing.
      switch (subType)
      {
         case ANY_TYPE:
         {
            break;
         }
         case INTEGER_TYPE:
         {
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.NUMBER_INTEGER_REGEX));
            // restrict the key events to only key pressed that are 0 to 9
            textField.addKeyListener(DigitRestrictedKeyListener.INSTANCE);
            break;
         }
         case FLOAT_TYPE:
         {
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.NUMBER_FLOAT_REGEX));
            // restrict textfield input characters to digits, decimal separator, thousands separator, and minus sign
            textField.addKeyListener(NumberRestrictedKeyListener.INSTANCE);
            break;
         }
         case LETTER_TYPE:
         {
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.LETTERS_REGEX));
            textField.addKeyListener(LetterRestrictedKeyListener.INSTANCE);
            break;
         }
         case ALPHANUMERIC_TYPE:
         {
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.ALPHANUMERIC_REGEX));
            textField.addKeyListener(AlphaNumericRestrictedKeyListener.INSTANCE);
            break;
         }
         case EMAIL_TYPE:
         {
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.EMAIL_REGEX));
            break;
         }
         case URL_TYPE:
         {
            addValidator(new TextFieldRegexContentValidator(TextFieldRegexContentValidator.URL_REGEX));
            break;
         }
         case PASSWORD_TYPE:
         {
            break;
         }
         default:
         {
            break;
         }
      }
   }

   protected void initComponent()
   {
      // Only PASSWORD_TYPE gets the password component; every other subtype, including unknown
      // codes, gets a MessageTextField. Both kinds get BESTSIZE as their preferred size.
      if (subType==PASSWORD_TYPE)
      {
         textField=new MessagePasswordTextField(null, null);
         textField.setPreferredSize(BESTSIZE);
      }
      else
      {
         textField=new MessageTextField(null, null);
         textField.setPreferredSize(BESTSIZE);
      }
   }

   public JComponent getComponent()
   {
      return textField;
   }

   public void setExampleValue(String exampleValue)
   {
      this.exampleValue=exampleValue;
      if (textField instanceof MessageTextField)
      {
         ((MessageTextField)textField).setMessageText(exampleValue);
      }
      else if (textField instanceof MessagePasswordTextField)
      {
         ((MessagePasswordTextField)textField).setMessageText(exampleValue);
      }
   }

   public void setDefaultValue(String defaultValue)
   {
      this.defaultValue=defaultValue;
      // Only a MessageTextField goes through programmaticallyEnterText or clear. Any other
      // JTextField gets setText, with an empty string for null.
      if (textField instanceof MessageTextField)
      {
         if (defaultValue!=null)
         {
            ((MessageTextField)textField).programmaticallyEnterText(defaultValue);
         }
         else
         {
            ((MessageTextField)textField).clear();
         }
      }
      else
      {
         if (defaultValue!=null)
         {
            textField.setText(defaultValue);
         }
         else
         {
            textField.setText("");
         }
      }
   }

   public void setLengthConstraints(int maxCharacters, int minCharacters)
   {
      this.max=maxCharacters;
      this.min=minCharacters;
      // The length validator is added even when both bounds are -1.
      super.addValidator(new TextFieldLengthValidator(maxCharacters, minCharacters));
      // -1 means no maximum length
      if (maxCharacters!=-1)
      {
         // The new document starts empty, so text entered before this call is lost. Key listeners
         // belong to the component, not the document, so they stay in place.
         textField.setDocument(new MaxLengthTextDocument(maxCharacters));
      }
   }

   public void restrictInputCharactersTo(char[] restrictedSet)
   {
      // One character set drives both checks: keystrokes outside it are dropped, and the validator
      // also covers text that arrives without typing, such as text set through setText.
      addValidator(new TextFieldRegexContentValidator(restrictedSet));
      textField.addKeyListener(new CharacterRestrictedKeyListener(restrictedSet));
   }

   abstract static class RestrictedKeyListener extends KeyAdapter
   {
      /**
       * Returns whether a typed character may be inserted.
       */
      public abstract boolean allow(char c);

      public void keyTyped(KeyEvent event)
      {
         char typedChar=event.getKeyChar();
         if (! allow(typedChar))
         {
            // Consuming a KEY_TYPED event stops the text component from inserting the character;
            // only typed characters pass through this check.
            event.consume();
         }
      }
   }

   static class AlphaNumericRestrictedKeyListener extends RestrictedKeyListener
   {
      /**
       * A single stateless instance is shared by every field that uses this filter.
       */
      static AlphaNumericRestrictedKeyListener INSTANCE=new AlphaNumericRestrictedKeyListener();

      public boolean allow(char c)
      {
         // Character.isLetter and isDigit accept any Unicode letter or digit, for example 'é' or
         // Arabic-Indic digits, not only ASCII.
         if (Character.isDigit(c) || Character.isLetter(c))
         {
            return true;
         }
         return false;
      }
   }

   static class DigitRestrictedKeyListener extends RestrictedKeyListener
   {
      static DigitRestrictedKeyListener INSTANCE=new DigitRestrictedKeyListener();

      public boolean allow(char c)
      {
         return Character.isDigit(c);
      }
   }

   static class NumberRestrictedKeyListener extends CharacterRestrictedKeyListener
   {
      static NumberRestrictedKeyListener INSTANCE=new NumberRestrictedKeyListener();

      public NumberRestrictedKeyListener()
      {
         // getAllNumberFormatChars runs once, when INSTANCE is created, so the default locale at
         // that moment decides the separators for all fields.
         super(getAllNumberFormatChars());
      }

      private static String getAllNumberFormatChars()
      {
         DecimalFormatSymbols
            FORMAT_SYMBOLS=new DecimalFormatSymbols(Locale.getDefault());
         StringBuffer buffer=new StringBuffer();
         // For Locale.US this yields ".,-": the decimal point, the grouping comma and the minus
         // sign.
         buffer.append(FORMAT_SYMBOLS.getDecimalSeparator());
         buffer.append(FORMAT_SYMBOLS.getGroupingSeparator());
         buffer.append(FORMAT_SYMBOLS.getMinusSign());
         return buffer.toString();
      }

      public boolean allow(char c)
      {
         // Separators come from the base class's character set; digits are checked here because
         // that set holds none.
         if (super.allow(c))
         {
            return true;
         }
         return Character.isDigit(c);
      }
   }

   static class LetterRestrictedKeyListener extends RestrictedKeyListener
   {
      static LetterRestrictedKeyListener INSTANCE=new LetterRestrictedKeyListener();

      public boolean allow(char c)
      {
         return Character.isLetter(c);
      }
   }

   static class CharacterRestrictedKeyListener extends RestrictedKeyListener
   {
      /**
       * Characters allowed through; an empty set lets no character through.
       */
      private String validCharString;

      public CharacterRestrictedKeyListener(char[] restrictedSet)
      {
         this.validCharString=new String(restrictedSet);
      }

      public CharacterRestrictedKeyListener(String restrictedSet)
      {
         this.validCharString=restrictedSet;
      }

      public boolean allow(char c)
      {
         if (validCharString.indexOf(c)!=-1)
         {
            return true;
         }
         return false;
      }
   }

   public void setRequired(boolean isRequired)
   {
      this.isRequired=isRequired;
      // setRequired(false) only clears the flag and removes no validator added earlier.
      if (isRequired)
      {
         addValidator(new RequiredValidator(isRequired));
      }
   }

   public String getDefaultValue()
   {
      return defaultValue;
   }

   public String getExampleValue()
   {
      return exampleValue;
   }

   public boolean isRequired()
   {
      return isRequired;
   }

   public int getMin()
   {
      // Returns -1 when no minimum was set.
      return min;
   }

   public int getMax()
   {
      return max;
   }

   public void clearContents()
   {
      // Clearing empties the text; it does not restore defaultValue.
      if (textField instanceof MessageTextField)
      {
         ((MessageTextField)textField).clear();
      }
      else
      {
         textField.setText("");
      }
   }
}
