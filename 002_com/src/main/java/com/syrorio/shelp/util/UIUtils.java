package com.syrorio.shelp.util;

import com.syrorio.sdesktop.SimpleDesktop;

import javax.swing.UIManager;

/**
 * Swing settings taken from the translation.
 */
public class UIUtils
{
	/**
	 * Gives the option panes' buttons the translated texts.
	 */
	public static void initJOptionPaneTranslations()
	{
		UIManager.put("OptionPane.okButtonText", SimpleDesktop.DEFLANG.getString("OK"));
		UIManager.put("OptionPane.cancelButtonText", SimpleDesktop.DEFLANG.getString("CANCEL"));
		UIManager.put("OptionPane.yesButtonText", SimpleDesktop.DEFLANG.getString("YES"));
		UIManager.put("OptionPane.noButtonText", SimpleDesktop.DEFLANG.getString("NO"));
	}
}
