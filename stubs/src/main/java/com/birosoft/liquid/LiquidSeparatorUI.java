/*
 * Stand-in for com.birosoft.liquid.LiquidSeparatorUI of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. The Basic separator's shadow and highlight lines serve as they are.
 */
package com.birosoft.liquid;

import javax.swing.plaf.basic.BasicSeparatorUI;

public class LiquidSeparatorUI extends BasicSeparatorUI
{
}
