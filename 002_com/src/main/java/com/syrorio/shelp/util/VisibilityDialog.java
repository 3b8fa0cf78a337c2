package com.syrorio.shelp.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * Tells the customer that a technician is connected, with one button to end it. The window stays
 * on top and cannot be closed but by its button.
 */
public class VisibilityDialog extends JFrame
{
	JButton button;

	public VisibilityDialog(String title, String buttonText, ImageIcon icon, String message, ImageIcon buttonIcon)
	{
		super(title);

		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setAlwaysOnTop(true);
		if (icon != null)
		{
			setIconImage(icon.getImage());
		}

		JTextArea text = new JTextArea(message);
		text.setEditable(false);
		text.setFocusable(false);
		text.setOpaque(false);
		text.setFont(UIManager.getFont("Label.font"));

		button = new JButton(buttonText, buttonIcon);

		GbPanel main = new GbPanel(new Insets(5, 5, 5, 5));
		main.add(new JLabel(icon), 0, 0, 1, 1, 0, 1, GridBagConstraints.NORTH, GridBagConstraints.NONE);
		main.add(text, 1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH);
		main.add(button, 0, 1, 2, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE);
		main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(main, BorderLayout.CENTER);
		getContentPane().add(panel);

		pack();

		// The lower right corner of the screen, clear of the task bar
		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		int W = Math.max(getWidth(), 360);
		int H = getHeight();
		setBounds(d.width - W - 20, d.height - H - 60, W, H);
	}

	public void addActionListener(ActionListener l)
	{
		button.addActionListener(l);
	}
}
