/*
 * Multi-line text entry field for a form, wrapped in a scroll pane, with optional default text,
 * example text, a required flag and a row count. fromXML reads those settings from child elements
 * and applies them through the setters, and toXML writes them back under the same element names,
 * so a saved field can be rebuilt. The readable data and the storable data are both the raw text
 * under the field label.
 */
package utils.swing.cui.types.fields;

import java.util.ResourceBundle;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.w3c.dom.Element;

import utils.swing.components.MessageTextArea;
import utils.swing.cui.types.CUIField;
import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RequiredValidator;
import utils.xml.XML14Util;

public class TextAreaField extends AbstractField
{
   public static final String TEXTAREAFIELD_TYPE="textarea";
   public static final int DEFAULT_ROWS=5;

   /**
    * Has no initializer. The constructor uses it right after super returns, and an initializer
    * would run at that point and overwrite anything assigned to it while the superclass
    * constructor ran.
    */
   private JTextArea textArea;
   private JScrollPane pane;

   //---------------------------------------------------
   // INSTANCE VARS
   //---------------------------------------------------
   private String exampleValue;
   private String defaultValue;
   private boolean isRequired=false;
   public String getExampleValue() {return exampleValue;}
   public String getDefaultValue() {return defaultValue;}
   public boolean isRequired() {return isRequired;}
   public int getRowCount() {return rowCount;}

   /**
    * Starts at DEFAULT_ROWS (5). The constructor applies it to the area, and setRowCount or a
    * RowCount element changes it.
    */
   private int rowCount=DEFAULT_ROWS;

   //---------------------------------------------------
   // CONSTRUCTORS
   //---------------------------------------------------
   public TextAreaField(String label, ChangeListener changeListener)
   {
      super(TEXTAREAFIELD_TYPE, label, changeListener);
      textArea.addKeyListener(proxyChangeListener);
      textArea.setRows(rowCount);
   }

   //---------------------------------------------------
   // OVERRIDDEN METHODS
   //---------------------------------------------------
   protected void initComponent()
   {
      // initComponent builds a MessageTextArea, so the instanceof checks elsewhere take the
      // MessageTextArea branch unless a subclass installs some other JTextArea.
      textArea=new MessageTextArea(null, null);
      textArea.setTabSize(3);
      // getComponent returns this pane rather than textArea, so the area scrolls once the text
      // exceeds its rows.
      pane=new JScrollPane(textArea);
   }

   public ResultPair getReadableFilledOutData(ResourceBundle bundle)
   {
      return new ResultPair(label, textArea.getText());
   }

   public ResultPair getStorableFilledOutData()
   {
      return new ResultPair(label, textArea.getText());
   }

   public void setStorableFilledOutData(ResultPair data)
   {
      // Passes the text through programmaticallyEnterText for a MessageTextArea instead of calling
      // setText.
      if (textArea instanceof MessageTextArea)
      {
         ((MessageTextArea)textArea).programmaticallyEnterText(data.getValue());
      }
      else
      {
         textArea.setText(data.getValue());
      }
   }

   public void setRowCount(int count)
   {
      this.rowCount=count;
      textArea.setRows(rowCount);
   }

   public JComponent getComponent()
   {
      return pane;
   }

   public JTextArea getTextArea()
   {
      return textArea;
   }

   public void setExampleValue(String exampleValue)
   {
      this.exampleValue=exampleValue;
      if (textArea instanceof MessageTextArea)
      {
         ((MessageTextArea)textArea).setMessageText(exampleValue);
      }
   }

   public void setDefaultValue(String defaultValue)
   {
      this.defaultValue=defaultValue;
      if (textArea instanceof MessageTextArea)
      {
         // A null default clears the area instead of entering any text.
         if (defaultValue!=null)
         {
            ((MessageTextArea)textArea).programmaticallyEnterText(defaultValue);
         }
         else
         {
            ((MessageTextArea)textArea).clear();
         }
      }
      else
      {
         if (defaultValue!=null)
         {
            textArea.setText(defaultValue);
         }
         else
         {
            textArea.setText("");
         }
      }
   }

   public static CUIField fromXML(Element element, ChangeListener cl)
   {
      String label=element.getAttribute("label");
      TextAreaField type=new TextAreaField(label, cl);
      // child elements:
      //  <Default>default text</Default>
      //  <Example>example text</Example>
      //  <Required>true</Required>
      //  <RowCount>5</RowCount>
      type.setDefaultValue(XML14Util.getChildText(element, "Default", null));
      type.setExampleValue(XML14Util.getChildText(element, "Example", null));
      // A Required child makes the field required unless its text is "false".
      if (!XML14Util.getChildText(element, "Required", "false").trim().equalsIgnoreCase("false")) {type.setRequired(true);}
      String rowString=XML14Util.getChildText(element, "RowCount", null);
      // A missing or empty RowCount keeps the default of 5 rows, and "8" gives 8 rows. Non-numeric
      // text throws NumberFormatException.
      if ((rowString!=null)&&(rowString.length()>0))
      {
         type.setRowCount(Integer.parseInt(rowString));
      }
      return type;
   }

   public void setRequired(boolean isRequired)
   {
      this.isRequired=isRequired;
      // setRequired(false) only clears the flag: it adds no validator and removes none that was
      // added earlier.
      if (isRequired)
      {
         addValidator(new RequiredValidator(isRequired));
      }
   }

   public void toXML(StringBuffer buffer, int tabs)
   {
      // child elements:
      //  <Default>default text</Default>
      //  <Example>example text</Example>
      //  <Required>true</Required>
      //  <RowCount>5</RowCount>
      if (defaultValue!=null)
      {
         // Values are written escaped, so markup characters in the text read back as written.
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<Default>").append(XML14Util.escape(defaultValue)).append("</Default>\n").toString());
      }
      if (exampleValue!=null)
      {
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<Example>").append(XML14Util.escape(exampleValue)).append("</Example>\n").toString());
      }
      // Required is written only when true, and fromXML reads that back as required; its absence
      // reads back as not required.
      if (isRequired)
      {
         buffer.append(XML14Util.getIndent(tabs)).
            append(new StringBuffer("<Required>").append(Boolean.toString(true)).append("</Required>\n").toString());
      }
      // RowCount is always written, even at the default, for example "<RowCount>5</RowCount>".
      buffer.append(XML14Util.getIndent(tabs)).
         append(new StringBuffer("<RowCount>").append(rowCount).append("</RowCount>\n").toString());
   }

   public void clearContents()
   {
      // Clearing empties the text; it does not restore defaultValue.
      if (textArea instanceof MessageTextArea)
      {
         ((MessageTextArea)textArea).clear();
      }
      else
      {
         textArea.setText("");
      }
   }
}
