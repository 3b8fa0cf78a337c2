/*
 * Presents a fixed list of options as a vertical group of radio buttons where at most one can be
 * selected, and marks some options as valid for validation. fromXML reads Option elements into
 * labels and valid indices, builds the field and then calls setValidOptions; toXML writes the same
 * Option elements back. initUI rebuilds the buttons array from options whenever the options
 * change, and the other methods index into that array. The stored value of the field is the
 * selected button's position as a decimal string.
 */
package utils.swing.cui.types.fields;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JRadioButton;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import utils.swing.cui.types.ResultPair;
import utils.swing.cui.validators.RadioButtonsValidator;
import utils.swing.layout.GbPanel;
import utils.xml.XML14Util;

public class RadioButtonField extends AbstractField
{
   public static final String RADIOBUTTON_TYPE="radiobutton";

   //---------------------------------------------
   // INSTANCE VARS
   //---------------------------------------------
   private GbPanel rootComponent=new GbPanel();
   /**
    * Button labels in display order; position i here is the position of buttons[i] and the index
    * that getStorableFilledOutData stores.
    */
   private String[] options;
   private JRadioButton[] buttons;
   /**
    * Positions of the options that count as valid; null until setValidOptions runs, and left
    * unchanged by setOptions.
    */
   private int[] validIndices=null;
   /**
    * Stays -1 until setDefaultIndex is called; clearContents then selects the first button, if
    * there is one.
    */
   private int defaultIndex=-1; // -1 indicates the first choice in the options array;

   public String[] getChoices() {return options;}
   public int[] getValidIndicesArray() {return validIndices;}

   //---------------------------------------------
   // OVERRIDDEN METHODS
   //---------------------------------------------
   public void setBackground(Color backgroundColor)
   {
      super.setBackground(backgroundColor);
      rootComponent.setBackground(backgroundColor);
      for (int i=0; i<buttons.length; i++)
      {
         buttons[i].setBackground(backgroundColor);
      }
   }

   public void toXML(StringBuffer buffer, int tabs)
   {
      //<Option valid="true">FIRST CHOICE</Option>
      //<Option valid="false">SECOND CHOICE</Option>
      //<Option valid="false">THIRD CHOICE</Option>
      //<Option valid="true">FOURTH CHOICE</Option>
      for (int i=0; i<options.length; i++)
      {
         // For example, validIndices {0, 3} over four options writes valid="true" for the first
         // and fourth options and valid="false" for the other two.
         boolean valid=isValidIndex(validIndices, i);
         buffer.append(XML14Util.getIndent(tabs));
         // Option text is escaped, so markup characters in an option read back as written.
         buffer.append(new StringBuffer("<Option valid=\"").append(Boolean.toString(valid)).append("\">").
                           append(XML14Util.escape(options[i])).append("</Option>\n").toString());
      }
   }

   public ResultPair getReadableFilledOutData(ResourceBundle bundle)
   {
      // The ButtonGroup allows at most one selected button, so the first match is the answer; with
      // nothing selected the result is null.
      for (int i=0; i<buttons.length; i++)
      {
         if (buttons[i].isSelected())
         {
            return new ResultPair(label, buttons[i].getText());
         }
      }
      return null;
   }

   public void setStorableFilledOutData(ResultPair data)
   {
      // The value must be a decimal index into buttons: "2" selects the third button and the group
      // deselects the rest. Non-numeric text throws NumberFormatException, and an index outside
      // 0..length-1 throws ArrayIndexOutOfBoundsException.
      buttons[Integer.parseInt(data.getValue())].setSelected(true);
   }

   public ResultPair getStorableFilledOutData()
   {
      for (int i=0; i<buttons.length; i++)
      {
         if (buttons[i].isSelected())
         {
            return new ResultPair(label, Integer.toString(i));
         }
      }
      return null;
   }

   public static RadioButtonField fromXML(Element element, ChangeListener cl)
   {
      String label=element.getAttribute("label");
      // getElementsByTagName matches Option elements at any depth below element, in document
      // order, which fixes both the label order and the indices stored later.
      NodeList elementsByTagName=element.getElementsByTagName("Option");
      //<Options>
      //  <Option valid="true">FIRST CHOICE</Option>
      //  <Option valid="false">SECOND CHOICE</Option>
      //  <Option valid="false">THIRD CHOICE</Option>
      //  <Option valid="true">FOURTH CHOICE</Option>
      //</Options>
      String[] options=new String[elementsByTagName.getLength()];
      ArrayList listOfValidIntegers=new ArrayList();
      for (int i=0; i<elementsByTagName.getLength(); i++)
      {
         Element choiceElement=(Element)elementsByTagName.item(i);
         options[i]=XML14Util.getTextContent(choiceElement);
         // parseBoolean accepts only "true" in any letter case; a missing valid attribute yields
         // "" and so false.
         if (Boolean.parseBoolean(choiceElement.getAttribute("valid")))
         {
            // this option is valid
            listOfValidIntegers.add(new Integer(i));
         }
      }
      // Tracing the sample above, the flags true, false, false, true give the list [0, 3] and
      // validIndices {0, 3}.
      int[] validIndices=new int[listOfValidIntegers.size()];
      for (int i=0; i<listOfValidIntegers.size(); i++)
      {
         validIndices[i]=((Integer)listOfValidIntegers.get(i)).intValue();
      }
      RadioButtonField type=new RadioButtonField(label, cl, options);
      type.setValidOptions(validIndices);
      return type;
   }

   //---------------------------------------------
   // CONSTRUCTORS
   //---------------------------------------------
   public RadioButtonField(String label, ChangeListener changeListener)
   {
      this(label, changeListener, new String[]{});
   }

   public RadioButtonField(String label, ChangeListener changeListener, String[] options)
   {
      super(RADIOBUTTON_TYPE, label, changeListener);
      this.options=options;
      initUI();
   }

   //---------------------------------------------
   // INSTANCE METHODS
   //---------------------------------------------
   public void setOptions(String[] options)
   {
      this.options=options;
      // Old buttons are removed before initUI builds new ones, so the previous selection is lost;
      // validIndices still refer to positions and now apply to the new labels.
      rootComponent.removeAll();
      initUI();
   }

   public void setValidOptions(int[] validIndices)
   {
      this.validIndices=validIndices;
      addValidator(new RadioButtonsValidator(validIndices));
   }

   public void setDefaultIndex(int index)
   {
      this.defaultIndex=index;
      // Selects the button now and also remembers the index for clearContents. An index outside
      // the buttons array throws ArrayIndexOutOfBoundsException after defaultIndex has already
      // been changed.
      buttons[index].setSelected(true);
   }

   private void initUI()
   {
      // A fresh group for each build keeps selection exclusive among the current buttons only.
      ButtonGroup group=new ButtonGroup();
      buttons=new JRadioButton[options.length];
      for (int i=0; i<options.length; i++)
      {
         JRadioButton button=new JRadioButton(options[i]);
         // Stores each button's position on the button itself under the key "INDEX".
         button.putClientProperty("INDEX", new Integer(i));
         button.addActionListener(proxyChangeListener);
         buttons[i]=button;
         // Column 0 and row i stack the buttons top to bottom in option order.
         rootComponent.add(button, 0, i, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL);
         group.add(button);
      }
   }

   public JComponent getComponent()
   {
      return rootComponent;
   }

   public void clearContents()
   {
      if (this.defaultIndex==-1)
      {
         if (buttons.length>0)
         {
            buttons[0].setSelected(true);
         }
      }
      else
      {
         // For example, after setDefaultIndex(2) a clear selects the third button; with no buttons
         // and no default, nothing is selected.
         buttons[defaultIndex].setSelected(true);
      }
   }
}
