package utils.string;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CharStackTest
{
	@Test
	public void readsLastNumberBackwardsThenForwards()
	{
		// as WindowsStats reads "CommandLine  ProcessId" rows
		CharStack cs = new CharStack("C:\\x.exe -p 8 1234  \r");
		cs.mark();
		while (!cs.isEmpty())
			cs.pop();
		cs.switchDirection();
		cs.popWhitespace();
		assertEquals(1234.0, cs.popNumber(), 0);
		cs.switchDirection();
		assertEquals("C:\\x.exe -p 8 ", cs.getStringSinceMark());
		assertEquals(1234, (int) cs.popNumber());
	}

	@Test
	public void popUntilPassesTheMarker()
	{
		CharStack cs = new CharStack("1 tty7 /usr/bin/X :0 -auth /run/a b");
		cs.popUntil('X', false);
		cs.popUntil("-auth ", false);
		cs.popWhitespace();
		assertEquals("/run/a", cs.popText(true));
	}
}
