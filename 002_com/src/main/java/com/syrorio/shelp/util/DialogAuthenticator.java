package com.syrorio.shelp.util;

import com.syrorio.sdesktop.SimpleDesktop;

import java.awt.Frame;
import java.awt.GridLayout;
import java.net.Authenticator;
import java.net.PasswordAuthentication;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks the user, in a dialog over the frame, for the user name and password a proxy or web
 * server wants.
 */
public class DialogAuthenticator extends Authenticator
{
	Frame frame;

	public DialogAuthenticator(Frame frame)
	{
		this.frame = frame;
	}

	protected PasswordAuthentication getPasswordAuthentication()
	{
		JTextField user = new JTextField(16);
		JPasswordField pass = new JPasswordField(16);
		JPanel panel = new JPanel(new GridLayout(0, 1));
		String site = getRequestingHost() + ":" + getRequestingPort();
		if (getRequestingPrompt() != null)
		{
			site = site + " (" + getRequestingPrompt() + ")";
		}
		panel.add(new JLabel(site));
		panel.add(new JLabel(SimpleDesktop.DEFLANG.getString("USERNAME")));
		panel.add(user);
		panel.add(new JLabel(SimpleDesktop.DEFLANG.getString("PASSWORD")));
		panel.add(pass);
		int ret = JOptionPane.showConfirmDialog(frame, panel, SimpleDesktop.DEFLANG.getString("PASSWORD"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		if (ret != JOptionPane.OK_OPTION)
		{
			return null;
		}
		return new PasswordAuthentication(user.getText(), pass.getPassword());
	}
}
