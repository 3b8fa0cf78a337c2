/*
 * Stand-in for com.birosoft.liquid.LiquidComboBoxEditor of the Liquid look and feel (liquidlnf.jar),
 * which no package registry serves. The Basic editor's borderless text field serves as it is.
 */
package com.birosoft.liquid;

import javax.swing.plaf.basic.BasicComboBoxEditor;

public class LiquidComboBoxEditor extends BasicComboBoxEditor
{
}
