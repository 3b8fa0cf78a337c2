/*
 * Stand-in for com.birosoft.liquid.LiquidCheckBoxUI of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. Only the members the utils.swing.customlaf classes use;
 * SHCheckBoxUI replaces the private fields skinnedIcon and checkBoxUI by name through reflection,
 * so neither is final.
 */
package com.birosoft.liquid;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicCheckBoxUI;

public class LiquidCheckBoxUI extends BasicCheckBoxUI
{
	private static LiquidCheckBoxUI checkBoxUI = new LiquidCheckBoxUI();

	private static LiquidCheckBoxIcon skinnedIcon;

	public static ComponentUI createUI(JComponent c)
	{
		return checkBoxUI;
	}

	protected void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		if (skinnedIcon == null)
		{
			skinnedIcon = new LiquidCheckBoxIcon();
		}
		icon = skinnedIcon;
		b.setRolloverEnabled(true);
	}
}
