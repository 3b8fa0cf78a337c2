/*
 * Checks a GbPanel of radio buttons, passing when a selected JRadioButton sits at one of the
 * allowed child positions. The positions come from the constructor, and toXML lists them
 * comma-separated. isValid scans the panel's children in order and asks isValidIndex about each
 * selected button.
 */
package utils.swing.cui.validators;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

import utils.swing.layout.GbPanel;

/**
 * Validates a radio buttons selection.
 *
 */
public class RadioButtonsValidator extends Validator
{
	/** Set of valid indices. */
	private int[] setOfValidIndices = null;

	/**
	 * Constructor taking a set of valid indices as parameter.
	 *
	 * @param setOfValidIndices The set of valid indices.
	 */
	public RadioButtonsValidator(int[] setOfValidIndices)
	{
		this.setOfValidIndices = setOfValidIndices;
	}

	/**
	 * @see utils.swing.cui.validators.Validator#getValidatorID()
	 */
	public String getValidatorID()
	{
		return "radiobuttons";
	}

	/**
	 * @see utils.swing.cui.validators.Validator#toXML()
	 */
	public String toXML()
	{
		StringBuffer xml = new StringBuffer();
		xml.append("<Validator type=\"" + getValidatorID() + "\">");
		if (setOfValidIndices != null)
		{
			for (int i = 0; i < setOfValidIndices.length; i++)
			{
				if (i > 0)
					xml.append(",");
				// For indices {0, 2} the element text is "0,2".
				xml.append(Integer.toString(setOfValidIndices[i]));
			}
		}
		xml.append("</Validator>");
		return xml.toString();
	}

	private boolean isValidIndex(int index)
	{
		// Linear scan; an empty index array makes every position invalid.
		for (int i = 0; i < setOfValidIndices.length; i++)
		{
			if (setOfValidIndices[i] == index)
				return true;
		}
		return false;
	}

	/**
	 * @see utils.swing.cui.validators.Validator#isValid(javax.swing.JComponent)
	 */
	public boolean isValid(JComponent component)
	{
		if (!(component instanceof GbPanel))
		{
			System.out.println("[RadioButtonsValidator] Unknown component type: " + component.getClass().getName());
			return false;
		}
		else
		{
			GbPanel gbPanel = (GbPanel) component;
			int count = gbPanel.getComponentCount();
			// i counts every child of the panel, not only radio buttons, so a label or other
			// component between buttons shifts positions: with a label at 0 and buttons at 1 and
			// 2, the second button has index 2.
			for (int i = 0; i < count; i++)
			{
				Component comp = gbPanel.getComponent(i);
				if (comp instanceof JRadioButton)
				{
					JRadioButton rb = (JRadioButton) comp;
					if (rb.isSelected() && isValidIndex(i))
						return true;
				}
			}
			return false;
		}
	}

}
