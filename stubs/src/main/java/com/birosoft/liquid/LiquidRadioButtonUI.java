/*
 * Stand-in for com.birosoft.liquid.LiquidRadioButtonUI of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. Only the members the utils.swing.customlaf classes use.
 */
package com.birosoft.liquid;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

public class LiquidRadioButtonUI extends BasicRadioButtonUI
{
	private static final LiquidRadioButtonUI radioButtonUI = new LiquidRadioButtonUI();

	public static ComponentUI createUI(JComponent c)
	{
		((AbstractButton) c).setRolloverEnabled(true);
		c.setOpaque(false);
		return radioButtonUI;
	}
}
