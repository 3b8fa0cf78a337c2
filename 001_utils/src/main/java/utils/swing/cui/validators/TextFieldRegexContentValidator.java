package utils.swing.cui.validators;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.xml.XML14Util;

/**
 * Makes sure the contents of a text field match a regular expression.
 *
 */
public class TextFieldRegexContentValidator extends AbstractTextFieldValidator
{
	public static String PHONE_NUMBER_REGEX = "^[\\d+\\-\\s]+$";
	public static String NUMBER_INTEGER_REGEX = "^[\\d]+$";
	public static String NUMBER_FLOAT_REGEX = "^[\\d]*[\\d\\.]??[\\d]+$";
	public static String ALPHANUMERIC_REGEX = "^[\\d\\p{L}]+$";
	public static String LETTERS_REGEX = "^[\\p{L}]+$";
	public static String EMAIL_REGEX = "^[a-zA-Z\\d\\._%+-]+@[a-zA-Z\\d.-]+\\.[a-zA-Z]{2,4}$";
	public static String URL_REGEX = "^(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]$";
	
	/** Pattern. */
	private Pattern pattern;

	/** Valid characters. */
	private char[] anyOfTheCharacters;

	/** What regular expression to use. */
	private String regex = null;

	/**
	 * Constructor. Checks for a given regular expression as specified by
	 * {@link  Pattern}. Note that this method will use the Java
	 * semantics for regular expressions.
	 *
	 * @param regex The regular expression the text must follow.
	 */
	public TextFieldRegexContentValidator(String regex)
	{
		// An invalid expression throws when compiled here, at construction.
		this.regex = regex;
		pattern = Pattern.compile(regex);
	}

	/**
	 * Constructor.
	 *
	 * @param anyOfTheseCharacters
	 */
	public TextFieldRegexContentValidator(char[] anyOfTheseCharacters)
	{
		// Characters other than letters and digits are escaped inside the bracket class, so ']', '^',
		// '\\' or '-' stand for themselves; an empty list allows no character.
		this.anyOfTheCharacters = anyOfTheseCharacters;

		StringBuffer regex = new StringBuffer();
		regex.append("^[");
		for (int i = 0; i < anyOfTheseCharacters.length; i++)
		{
			if (!Character.isLetterOrDigit(anyOfTheseCharacters[i]))
				regex.append('\\');
			regex.append(anyOfTheseCharacters[i]);
		}
		// At least one listed character is required, though empty text is accepted earlier.
		regex.append("]+$");
		pattern = Pattern.compile(anyOfTheseCharacters.length == 0 ? "^$" : regex.toString());
	}

	/**
	 * @see utils.swing.cui.validators.AbstractTextFieldValidator#isValid(java.lang.String)
	 */
	protected boolean isValid(String text)
	{
		// matches() requires the whole text to fit, not just a part.
		Matcher matcher = pattern.matcher(text);
		return matcher.matches();
	}

	/**
	 * @see utils.swing.cui.validators.Validator#getValidatorID()
	 */
	public String getValidatorID()
	{
		return "textFieldRegex";
	}

	/**
	 * @see utils.swing.cui.validators.Validator#toXML()
	 */
	public String toXML()
	{
		// The characters form wins over regex; each character is escaped for XML and joined by
		// commas.
		if (anyOfTheCharacters != null)
		{
			StringBuffer xml = new StringBuffer();
			xml.append("<Validator type=\"" + getValidatorID() + "\" class=\"characters\">");
			for (int i = 0; i < anyOfTheCharacters.length; i++)
			{
				if (i > 0)
					xml.append(",");
				xml.append(XML14Util.escape(Character.toString(anyOfTheCharacters[i])));
			}
			xml.append("</Validator>");
			return xml.toString();
		}
		else if (regex != null)
		{
			return "<Validator type=\"" + getValidatorID() + "\" class=\"regex\">" + XML14Util.escape(regex) + "</Validator>";
		}
		else 
			return "";
	}

}
