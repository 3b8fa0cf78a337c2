package com.syrorio.shelp.util;

import com.birosoft.liquid.LiquidLookAndFeel;

import java.awt.Font;

import javax.swing.ComboBoxEditor;
import javax.swing.JComponent;
import javax.swing.UIDefaults;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.basic.BasicComboBoxUI;

import utils.swing.customlaf.SHComboBoxEditor;
import utils.swing.customlaf.SHImageCache;
import utils.swing.customlaf.SHTextFieldBorder;

/**
 * The Liquid look and feel with the SH delegates of utils.swing.customlaf installed over it.
 */
public class SimpleHelpLiquidLnf extends LiquidLookAndFeel
{
	private static final Font DEFAULT_FONT = new FontUIResource("Dialog", Font.PLAIN, 12);

	public SimpleHelpLiquidLnf()
	{
		// The SH skin images load only through this cache, so it goes in before any skin is built.
		SHImageCache.installAsDefaultCache();
	}

	public static Font getDefaultFont()
	{
		return DEFAULT_FONT;
	}

	protected void initClassDefaults(UIDefaults table)
	{
		super.initClassDefaults(table);
		String p = "utils.swing.customlaf.";
		table.putDefaults(new Object[] {
			"ButtonUI", p + "SHButtonUI",
			"CheckBoxUI", p + "SHCheckBoxUI",
			"RadioButtonUI", p + "SHRadioButtonUI",
			"SeparatorUI", p + "SHSeparatorUI",
			"SliderUI", p + "SHSliderUI",
			"SplitPaneUI", p + "SHSplitPaneUI",
			"MenuBarUI", p + "SHMenuBarUI",
			"ComboBoxUI", ComboBoxUI.class.getName()
		});
	}

	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		SHTextFieldBorder border = new SHTextFieldBorder();
		table.put("TextField.border", border);
		table.put("PasswordField.border", border);
	}

	/**
	 * The Basic combo box with the SH editor.
	 */
	public static class ComboBoxUI extends BasicComboBoxUI
	{
		public static ComponentUI createUI(JComponent c)
		{
			return new ComboBoxUI();
		}

		protected ComboBoxEditor createEditor()
		{
			return new SHComboBoxEditor.UIResource();
		}
	}
}
