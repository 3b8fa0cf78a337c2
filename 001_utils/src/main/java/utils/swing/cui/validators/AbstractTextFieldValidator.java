/*
 * Accepts only a JTextField, treats empty text as valid, and hands any other text to the subclass
 * check isValid(String).
 */
package utils.swing.cui.validators;

import javax.swing.JComponent;
import javax.swing.JTextField;

public abstract class AbstractTextFieldValidator extends Validator
{
	public boolean isValid(JComponent component)
	{
		if (!(component instanceof JTextField))
		{
			System.out.println("[" + this.getClass().getName() + "] Unknown component type: " + component.getClass().getName());
			return false;
		}
		JTextField textField = (JTextField) component;
		String text = textField.getText();
		if (text == null)
			return false;
		// Empty input always passes, so a length or pattern rule never rejects a blank field.
		if (text.length() == 0)
			return true;
		else
			return isValid(text);
	}

	protected abstract boolean isValid(String text);
}
