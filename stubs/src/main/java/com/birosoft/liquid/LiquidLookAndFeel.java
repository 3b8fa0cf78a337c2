/*
 * Stand-in for com.birosoft.liquid.LiquidLookAndFeel of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. A Basic look and feel under the Liquid name; its subclass
 * registers the delegates.
 */
package com.birosoft.liquid;

import javax.swing.UIDefaults;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.BorderUIResource;
import javax.swing.plaf.basic.BasicBorders;
import javax.swing.plaf.basic.BasicLookAndFeel;

public class LiquidLookAndFeel extends BasicLookAndFeel
{
	public String getName()
	{
		return "Liquid";
	}

	public String getID()
	{
		return "Liquid";
	}

	public String getDescription()
	{
		return "Liquid look and feel (stand-in over the Basic look and feel)";
	}

	public boolean isNativeLookAndFeel()
	{
		return false;
	}

	public boolean isSupportedLookAndFeel()
	{
		return true;
	}

	/**
	 * Buttons paint their own skin, so their border keeps only the margin.
	 */
	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		table.put("Button.border", new BorderUIResource.CompoundBorderUIResource(new EmptyBorder(2, 2, 2, 2), new BasicBorders.MarginBorder()));
	}
}
