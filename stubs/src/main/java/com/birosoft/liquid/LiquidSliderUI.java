/*
 * Stand-in for com.birosoft.liquid.LiquidSliderUI of the Liquid look and feel (liquidlnf.jar), which
 * no package registry serves. The Basic slider's track and thumb serve as they are.
 */
package com.birosoft.liquid;

import javax.swing.plaf.basic.BasicSliderUI;

public class LiquidSliderUI extends BasicSliderUI
{
	public LiquidSliderUI()
	{
		super(null);
	}
}
