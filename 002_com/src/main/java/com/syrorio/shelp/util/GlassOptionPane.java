package com.syrorio.shelp.util;

import com.syrorio.sdesktop.SimpleDesktop;

import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.RootPaneContainer;

/**
 * Modal message, question and file dialogs over a window.
 */
public class GlassOptionPane
{
	static Component parent(RootPaneContainer rpc)
	{
		if (rpc instanceof Component)
		{
			return (Component) rpc;
		}
		return rpc == null ? null : rpc.getRootPane();
	}

	public static void showErrorDialog(RootPaneContainer rpc, String msg, String title, Icon icon)
	{
		JOptionPane.showMessageDialog(parent(rpc), msg, title, JOptionPane.ERROR_MESSAGE, icon);
	}

	public static void showMessageDialog(RootPaneContainer rpc, String msg, String title, Icon icon)
	{
		JOptionPane.showMessageDialog(parent(rpc), msg, title, JOptionPane.INFORMATION_MESSAGE, icon);
	}

	public static boolean showConfirmDialog(RootPaneContainer rpc, Object msg, String title, Icon icon)
	{
		return showConfirmDialog(rpc, msg, title, icon, SimpleDesktop.DEFLANG.getString("OK"));
	}

	/**
	 * True when the technician chose okText.
	 */
	public static boolean showConfirmDialog(RootPaneContainer rpc, Object msg, String title, Icon icon, String okText)
	{
		Object[] options = new Object[] {okText, SimpleDesktop.DEFLANG.getString("CANCEL")};
		int ret = JOptionPane.showOptionDialog(parent(rpc), msg, title, JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE, icon, options, options[0]);
		return ret == 0;
	}

	/**
	 * The chosen file, or null when cancelled.
	 */
	public static File showFileChooser(RootPaneContainer rpc, String title, JFileChooser fc)
	{
		fc.setDialogTitle(title);
		if (fc.showDialog(parent(rpc), fc.getApproveButtonText()) == JFileChooser.APPROVE_OPTION)
		{
			return fc.getSelectedFile();
		}
		return null;
	}

	/**
	 * The text entered, or null when cancelled. okText null keeps the usual button text.
	 */
	public static String showInputDialog(RootPaneContainer rpc, Object msg, String title, Icon icon, String okText, String initial)
	{
		if (okText == null)
		{
			okText = SimpleDesktop.DEFLANG.getString("OK");
		}
		JOptionPane pane = new JOptionPane(msg, JOptionPane.QUESTION_MESSAGE, JOptionPane.OK_CANCEL_OPTION, icon,
				new Object[] {okText, SimpleDesktop.DEFLANG.getString("CANCEL")});
		pane.setWantsInput(true);
		pane.setInitialSelectionValue(initial);
		pane.createDialog(parent(rpc), title).setVisible(true);
		if (!okText.equals(pane.getValue()))
		{
			return null;
		}
		Object value = pane.getInputValue();
		return value == JOptionPane.UNINITIALIZED_VALUE ? null : (String) value;
	}
}
