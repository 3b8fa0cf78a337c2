package utils.swing.cui.validators;

import javax.swing.JComboBox;
import javax.swing.JComponent;

/**
 * Validates a combo box value.
 *
 */
public class ComboBoxValidator extends Validator
{
	/** Set of valid indices. */
	private int[] setOfValidIndices = null;
	
	/** Set of valid objects. */
	private Object[] setOfValidObjects = null;

	/**
	 * Constructor taking a set of valid indices as parameter.
	 *
	 * @param setOfValidIndices The set of valid indices.
	 */
	public ComboBoxValidator(int[] setOfValidIndices)
	{
		// Indices take priority: when set, the objects list is never consulted.
		this.setOfValidIndices = setOfValidIndices;
	}
	
	/**
	 * Constructor taking a set of valid objects as parameter.
	 *
	 * @param setOfValidObjects The set of valid objects.
	 */
	public ComboBoxValidator(Object[] setOfValidObjects)
	{
		// Objects are compared by identity, not equals, so these must be the very instances placed
		// in the combo box.
		this.setOfValidObjects = setOfValidObjects;
	}

	/**
	 * @see utils.swing.cui.validators.Validator#getValidatorID()
	 */
	public String getValidatorID()
	{
		return "combobox";
	}

	/**
	 * @see utils.swing.cui.validators.Validator#toXML()
	 */
	public String toXML()
	{
		// Only indices are written, comma separated, e.g. {0, 2} gives "0,2"; a validator built
		// from objects gives an empty body.
		StringBuffer xml = new StringBuffer();
		xml.append("<Validator type=\"" + getValidatorID() + "\">");
		if (setOfValidIndices != null)
		{
			for (int i = 0; i < setOfValidIndices.length; i++)
			{
				if (i > 0)
					xml.append(",");
				xml.append(Integer.toString(setOfValidIndices[i]));
			}
		}
		xml.append("</Validator>");
		return xml.toString();
	}
	
	/**
	 * @see utils.swing.cui.validators.Validator#isValid(javax.swing.JComponent)
	 */
	public boolean isValid(JComponent component)
	{
		if (!(component instanceof JComboBox))
		{
			System.out.println("[ComboBoxValidator] Unknown component type: " + component.getClass().getName());
			return false;
		}
		else
		{
			JComboBox cb = (JComboBox) component;
			int selectedIndex = cb.getSelectedIndex();
			Object selectedObject = cb.getSelectedItem();
			// With no selection the index is -1, which passes only if -1 is listed.
			if (setOfValidIndices != null)
			{
				for (int i = 0; i < setOfValidIndices.length; i++)
				{
					if (setOfValidIndices[i] == selectedIndex)
						return true;
				}
				return false;
			}
			else
			{
				if (setOfValidObjects != null)
				{
					for (int i = 0; i < setOfValidObjects.length; i++)
					{
						// Identity comparison: an equal but distinct object does not match.
						if (setOfValidObjects[i] == selectedObject)
							return true;
					}
					return false;
				}
				
				// Neither list set means nothing is ever valid.
				return false;
			}
		}
	}

}
