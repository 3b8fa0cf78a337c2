package utils.swing.cui.validators;

import javax.swing.JComponent;

/**
 * Implementations of this class are used to validate the Component of an
 * {@link  AbstractCUIField}.
 *
 */
public abstract class Validator
{
	/**
	 * Returns whether the component is a valid state for the data semantics of
	 * the component. The user doesn't have a chance to go to the next page
	 * until this method returns true.
	 *
	 * @return True if a valid state for the component.
	 */
	public abstract boolean isValid(JComponent contentComponent);

	/**
	 * Get a String that identifies this validator so that its type can be
	 * recreated.
	 *
	 * @return String identifier of this validator.
	 */
	public abstract String getValidatorID();

	/**
	 * Get an XML representation of this Validator.
	 *
	 * @return A String of XML containing information about this validator.
	 */
	public abstract String toXML();
}
