package utils.swing.cui.validators;

/**
 * Validates the length of a text field's contents.
 *
 */
public class TextFieldLengthValidator extends AbstractTextFieldValidator
{
	/**
	 * Maximum length.
	 */
	private int max;
	
	/**
	 * Minimum length.
	 */
	private int min;

	/**
	 *  Constructor.
	 *
	 * @param max   The maximum length field. Use -1 to disable maximum length check.
	 * @param min   The minimum length field. Use -1 to disable minimum length check.
	 */
	public TextFieldLengthValidator(int max, int min)
	{
		// Note the argument order: max comes first.
		this.min = min;
		this.max = max;
	}

	/**
	 * @see utils.swing.cui.validators.AbstractTextFieldValidator#isValid(java.lang.String)
	 */
	protected boolean isValid(String text)
	{
		// -1 disables either bound; both are inclusive, e.g. min 2, max 5 accepts lengths 2 to 5.
		// Empty text never reaches here.
		if (min != -1 && min > text.length())
			return false;
		if (max != -1 && max < text.length())
			return false;
		return true;
	}

	/**
	 * @see utils.swing.cui.validators.Validator#getValidatorID()
	 */
	public String getValidatorID()
	{
		return "textFieldLength";
	}
	
	/**
	 * @see utils.swing.cui.validators.Validator#toXML()
	 */
	public String toXML()
	{
		// Written as min then max, the reverse of the constructor order.
		return "<Validator type=\"" + getValidatorID() + "\">" + min + "," + max + "</Validator>";
	}
}
