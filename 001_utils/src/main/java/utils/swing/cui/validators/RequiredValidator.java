package utils.swing.cui.validators;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;

/**
 * This Validator will return true if the input has at least one character.
 *
 */
public class RequiredValidator extends Validator
{
	/** Whether the attribute is required. */
	private boolean isRequired;
	
	/** The instance returned when required is needed. */
	public final static RequiredValidator REQUIRED_INSTANCE = new RequiredValidator(true);

	/**
	 *  Constructor.
	 *
	 * @param isRequired
	 */
	public RequiredValidator(boolean isRequired)
	{
		// When false, every component passes, whatever its type.
		this.isRequired = isRequired;
	}

	/**
	 * @see utils.swing.cui.validators.Validator#getValidatorID()
	 */
	public String getValidatorID()
	{
		return "required";
	}

	/**
	 * @see utils.swing.cui.validators.Validator#toXML()
	 */
	public String toXML()
	{
		return "<Validator type=\"" + getValidatorID() + "\">" + Boolean.toString(isRequired) + "</Validator>";
	}

	/**
	 * If the attribute is not required, any input is valid.
	 *
	 * @see utils.swing.cui.validators.Validator#isValid(javax.swing.JComponent)
	 */
	public boolean isValid(JComponent component)
	{
		if (!isRequired)
			return true;
		// A scroll pane is unwrapped to its viewport's view so a wrapped text area is checked
		// directly.
		if (component instanceof JScrollPane)
		{
			JScrollPane sp = (JScrollPane) component;
			JViewport viewport = sp.getViewport();
			component = (JComponent) viewport.getView();
		}
		// Any non-empty text passes, including whitespace only.
		if (component instanceof JTextField)
		{
			JTextField tf = (JTextField) component;
			String str = tf.getText();
			if (str.length() > 0)
				return true;
		}
		else
		{
			if (component instanceof JTextArea)
			{
				JTextArea ta = (JTextArea) component;
				String str = ta.getText();
				if (str.length() > 0)
					return true;
			}
			else
			{
				if (component instanceof JLabel)
				{
					JLabel tf = (JLabel) component;
					String str = tf.getText();
					if (str.length() > 0)
						return true;
				}
				else
				{
					// An unsupported type is reported and treated as invalid.
					System.out.println("[RequiredValidator] Don't know how to validate an instance of " + component.getClass().toString());
				}
			}
		}
		return false;
	}

}
