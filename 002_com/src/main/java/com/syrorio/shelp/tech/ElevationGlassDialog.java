package com.syrorio.shelp.tech;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.util.GbPanel;
import com.syrorio.shelp.util.GlassOptionPane;
import com.syrorio.utils.ImageLoader;

import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.RootPaneContainer;

/**
 * Asks for administrator details for the customer's machine, or whether the customer should be
 * asked for them there. Shown by the constructor, which returns once it is closed.
 */
public class ElevationGlassDialog implements ActionListener
{
	JTextField uname = new JTextField(16);
	JPasswordField pass = new JPasswordField(16);
	JCheckBox remote = new JCheckBox(SimpleDesktop.DEFLANG.getString("ELEVATE_PROMPT_REMOTE"));

	String username = null;
	String password = null;
	boolean promptRemote = false;

	public ElevationGlassDialog(RootPaneContainer parent, String title)
	{
		GbPanel panel = new GbPanel();
		panel.add(new JLabel(SimpleDesktop.DEFLANG.getString("USERNAME")), 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		panel.add(uname, 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		panel.add(new JLabel(SimpleDesktop.DEFLANG.getString("PASSWORD")), 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		panel.add(pass, 1, 1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL);
		panel.add(remote, 0, 2, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE);
		remote.addActionListener(this);

		if (GlassOptionPane.showConfirmDialog(parent, panel, title, ImageLoader.getImageIcon("images/48/general/person.png")))
		{
			promptRemote = remote.isSelected();
			if (!promptRemote)
			{
				username = uname.getText();
				password = new String(pass.getPassword());
			}
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		uname.setEnabled(!remote.isSelected());
		pass.setEnabled(!remote.isSelected());
	}

	/**
	 * The user name entered, or null when cancelled or left to the customer.
	 */
	public String getUName()
	{
		return username;
	}

	public String getPass()
	{
		return password;
	}

	/**
	 * True when the customer is to enter the details on the customer's machine.
	 */
	public boolean mustPromptRemote()
	{
		return promptRemote;
	}
}
