/*
 * Passes when a check box's selected state equals the value given at construction. It accepts a
 * plain JCheckBox or a CheckBoxField.ConfigurableCheckBox, whose inner check box is read; any
 * other component is rejected after its class is printed. toXML writes the desired value as the
 * element text.
 */
package utils.swing.cui.validators;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

import utils.swing.cui.types.fields.CheckBoxField;

/**
 * Validates a check box value.
 *
 */
public class CheckBoxValidator extends Validator
{
	/** The desired value. */
	private boolean desiredValue;

	/**
	 * Constructor.
	 *
	 * @param desiredValue The value desired.
	 */
	public CheckBoxValidator(boolean desiredValue)
	{
		this.desiredValue = desiredValue;
	}

	/**
	 * @see utils.swing.cui.validators.Validator#getValidatorID()
	 */
	public String getValidatorID()
	{
		return "checkbox";
	}

	/**
	 * @see utils.swing.cui.validators.Validator#toXML()
	 */
	public String toXML()
	{
		// With desiredValue true, the element text is "true" inside a Validator element of type
		// "checkbox".
		return "<Validator type=\"" + getValidatorID() + "\">" + Boolean.toString(desiredValue) + "</Validator>";
	}

	/**
	 * @see utils.swing.cui.validators.Validator#isValid(javax.swing.JComponent)
	 */
	public boolean isValid(JComponent component)
	{
		if (!(component instanceof JCheckBox) && !(component instanceof CheckBoxField.ConfigurableCheckBox))
		{
			System.out.println("[CheckBoxValidator] Unknown component type: " + component.getClass().getName());
			return false;
		}
		else
		{
			// A JCheckBox is tested first; anything reaching the else branch must be a
			// ConfigurableCheckBox because of the guard above.
			if (component instanceof JCheckBox)
			{
				JCheckBox cb = (JCheckBox) component;
				if (cb.isSelected() == desiredValue)
					return true;
				else {
					return false;
				}
			}
			else
			{
				CheckBoxField.ConfigurableCheckBox cb = (CheckBoxField.ConfigurableCheckBox) component;
				if (cb.getCheckBox().isSelected() == desiredValue)
					return true;
				else {
					return false;
				}
			}
		}
	}

}
