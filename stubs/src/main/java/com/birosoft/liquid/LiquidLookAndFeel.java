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
	 * Basic's file chooser builds no components, so Metal's is used.
	 */
	protected void initClassDefaults(UIDefaults table)
	{
		super.initClassDefaults(table);
		table.put("FileChooserUI", "javax.swing.plaf.metal.MetalFileChooserUI");
	}

	/**
	 * Buttons paint their own skin, so their border keeps only the margin. The Basic look and feel
	 * binds no keys, so the key maps (typing, editing, moving) are taken from Metal's, with the
	 * defaults Metal's file chooser reads.
	 */
	protected void initComponentDefaults(UIDefaults table)
	{
		super.initComponentDefaults(table);
		UIDefaults metal = new MetalLookAndFeel().getDefaults();
		for (Object key : metal.keySet())
		{
			if (key instanceof String && (((String) key).indexOf("InputMap") >= 0
					|| ((String) key).startsWith("FileChooser.") || ((String) key).startsWith("FileView.")))
				table.put(key, metal.get(key));
		}
		// Metal's own texts for its file chooser come from a bundle only Metal can add
		String[] texts = {"lookInLabelText", "saveInLabelText", "fileNameLabelText", "folderNameLabelText", "filesOfTypeLabelText",
				"upFolderToolTipText", "homeFolderToolTipText", "newFolderToolTipText", "listViewButtonToolTipText",
				"detailsViewButtonToolTipText", "fileNameHeaderText", "fileSizeHeaderText", "fileTypeHeaderText", "fileDateHeaderText"};
		for (int i = 0; i < texts.length; i++)
			table.put("FileChooser." + texts[i], metal.get("FileChooser." + texts[i]));
		table.put("Button.border", new BorderUIResource.CompoundBorderUIResource(new EmptyBorder(2, 2, 2, 2), new BasicBorders.MarginBorder()));
	}
}
