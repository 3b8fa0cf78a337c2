package com.syrorio.shelp.util;

import com.syrorio.sdesktop.SimpleDesktop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

/**
 * Asks the technician for their password before a machine shortcut is made (modal). The password
 * is empty when the dialog was cancelled.
 */
public class ShortcutDialog extends JDialog implements ActionListener
{
	JPasswordField pass = new JPasswordField(20);
	JButton ok = new JButton(SimpleDesktop.DEFLANG.getString("OK"));
	JButton cancel = new JButton(SimpleDesktop.DEFLANG.getString("CANCEL"));
	String password = "";

	public ShortcutDialog(JFrame frame)
	{
		super(frame, SimpleDesktop.DEFLANG.getString("CREATE_MACHINE_SHORTCUT"), true);
		JPanel main = new JPanel(new BorderLayout(6, 6));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(new JLabel(SimpleDesktop.DEFLANG.getString("SHORTCUT_PASSWORD")), BorderLayout.NORTH);
		main.add(pass, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		pass.addActionListener(this);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(frame);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() != cancel)
		{
			password = new String(pass.getPassword());
		}
		dispose();
	}

	public String getPassword()
	{
		return password;
	}
}
