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
import javax.swing.plaf.metal.MetalLookAndFeel;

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
	 * Buttons paint their own skin, so their border keeps only the margin. The Basic look and feel
	 * binds no keys, so the key maps (typing, editing, moving) are taken from Metal's.
	 */
	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		UIDefaults metal = new MetalLookAndFeel().getDefaults();
		for (Object key : metal.keySet())
		{
			if (key instanceof String && ((String) key).indexOf("InputMap") >= 0)
				table.put(key, metal.get(key));
		}
		table.put("Button.border", new BorderUIResource.CompoundBorderUIResource(new EmptyBorder(2, 2, 2, 2), new BasicBorders.MarginBorder()));
	}
}
