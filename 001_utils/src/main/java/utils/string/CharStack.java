package utils.string;

/**
 * A cursor over a String that pops characters forwards (the default) or, after switchDirection(),
 * backwards. The index is the position between characters: going forwards the next character is
 * the one at the index, going backwards the one before it.
 */
public class CharStack
{
	private String text;
	private int index = 0;
	private int mark = 0;
	private boolean forwards = true;

	public CharStack(String text)
	{
		this.text = text;
	}

	public boolean isEmpty()
	{
		return forwards ? index >= text.length() : index <= 0;
	}

	public int getIndex()
	{
		return index;
	}

	public void switchDirection()
	{
		forwards = !forwards;
	}

	public void mark()
	{
		mark = index;
	}

	/** The text between the mark and the index. */
	public String getStringSinceMark()
	{
		return text.substring(Math.min(mark, index), Math.max(mark, index));
	}

	private char peek()
	{
		return forwards ? text.charAt(index) : text.charAt(index - 1);
	}

	/** Throws StringIndexOutOfBoundsException when empty. */
	public char pop()
	{
		char c = peek();
		index += forwards ? 1 : -1;
		return c;
	}

	public void popWhitespace()
	{
		while (!isEmpty() && Character.isWhitespace(peek()))
			pop();
	}

	public boolean isNextNumber()
	{
		return !isEmpty() && Character.isDigit(peek());
	}

	/** Pops until the next character is a digit, or to the end. */
	public void popUntilNumber()
	{
		while (!isEmpty() && !isNextNumber())
			pop();
	}

	/**
	 * Pops a number (digits with at most one '.') in the current direction.
	 * Throws NumberFormatException, having popped one character, when no number is next.
	 */
	public double popNumber()
	{
		StringBuffer sb = new StringBuffer();
		boolean dot = false;
		while (!isEmpty())
		{
			char c = peek();
			if (Character.isDigit(c) || (c == '.' && !dot))
			{
				dot |= c == '.';
				sb.append(pop());
			}
			else
				break;
		}
		if (sb.length() == 0)
		{
			if (!isEmpty())
				pop();
			throw new NumberFormatException("No number at " + index);
		}
		if (!forwards)
			sb.reverse();
		return Double.parseDouble(sb.toString());
	}

	/** Pops a word up to whitespace (stopAtWhitespace) or up to the end of the line. */
	public String popText(boolean stopAtWhitespace)
	{
		StringBuffer sb = new StringBuffer();
		while (!isEmpty())
		{
			char c = peek();
			if (stopAtWhitespace ? Character.isWhitespace(c) : (c == '\n' || c == '\r'))
				break;
			sb.append(pop());
		}
		if (!forwards)
			sb.reverse();
		return sb.toString();
	}

	/** Pops up to and including c, or up to it when stopBefore is set. Pops to the end if there is no c. */
	public void popUntil(char c, boolean stopBefore)
	{
		popUntil(String.valueOf(c), stopBefore);
	}

	/** Pops up to and including s (forwards), or up to it when stopBefore is set. Pops to the end if there is no s. */
	public void popUntil(String s, boolean stopBefore)
	{
		while (!isEmpty())
		{
			if (forwards ? text.startsWith(s, index) : text.startsWith(s, index - s.length()))
			{
				if (!stopBefore)
					index += forwards ? s.length() : -s.length();
				return;
			}
			pop();
		}
	}
}
