package utils.swing.customlaf;

import javax.swing.AbstractButton;

/**
 * Combines a sequence of buttons in a group either vertical or horizontal.
 * The first button of the group will have the segmented client property
 * equal to "top" or "left" and the last button of the group will have the
 * segmented client property equal to "bottom" or "right" so when the button's
 * UI paints the button it will check this property to determine what kind of
 * button to paint.
 * 
 */
public class SegmentedButtonGroup
{
	/**
	 * Kept so that a new last button can turn the previous last one into a middle segment.
	 */
	private AbstractButton previousButton = null;
	/**
	 * A byte overflows after 127 buttons, so the positions go wrong beyond that.
	 */
	private byte buttonCount = 0;
	private boolean vertical;

	public SegmentedButtonGroup()
	{
		this(false);
	}

	public SegmentedButtonGroup(boolean vertical)
	{
		this.vertical = vertical;
	}

	public static void createSegmentedButtonGroup(boolean vertical, AbstractButton[] buttons)
	{
		SegmentedButtonGroup group = new SegmentedButtonGroup(vertical);
		for(int i=0;i<buttons.length;i++)
		{
			group.addButton(buttons[i]);
		}
	}

	public static void createSegmentedButtonGroup(AbstractButton b1, AbstractButton b2)
	{
		createSegmentedButtonGroup(false, b1, b2);
	}

	public static void createSegmentedButtonGroup(boolean vertical, AbstractButton b1, AbstractButton b2)
	{
		SegmentedButtonGroup group = new SegmentedButtonGroup(vertical);
		group.addButton(b1);
		group.addButton(b2);
	}

	public static void createSegmentedButtonGroup(AbstractButton[] buttons)
	{
		createSegmentedButtonGroup(false, buttons);
	}

	public void addButton(AbstractButton button)
	{
		// Horizontal positions use literal strings while vertical ones use the SHButtonUI
		// constants; the button UI must recognise both.
		if(!vertical)
		{
			if(buttonCount == 0)
			{
				button.putClientProperty("segmented","left");
			}
			else if (buttonCount == 1)
			{
				// With two buttons, the second is the end; each later one takes over "right" and
				// demotes its predecessor.
				button.putClientProperty("segmented","right");
			}
			else
			{
				button.putClientProperty("segmented","right");
				previousButton.putClientProperty("segmented","center");
			}
		}
		else
		{
			if(buttonCount == 0)
			{
				// A group with one button marks it only as the start, with no end segment.
				button.putClientProperty("segmented",SHButtonUI.KEY_SEGMENTED_TOP);
			}
			else if (buttonCount == 1)
			{
				button.putClientProperty("segmented",SHButtonUI.KEY_SEGMENTED_BOTTOM);
			}
			else
			{
				button.putClientProperty("segmented",SHButtonUI.KEY_SEGMENTED_BOTTOM);
				previousButton.putClientProperty("segmented",SHButtonUI.KEY_SEGMENTED_MIDDLE);
			}
		}
		previousButton = button;
		buttonCount++;
	}
}
