package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ClientController;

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
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * Shows how far the controller's connection optimisation has got: what it is doing, a progress
 * bar and, at the end, whether it worked.
 */
public class OptimizeDialog extends JDialog implements ActionListener
{
	ClientController controller;
	JLabel text = new JLabel(" ");
	JProgressBar progress = new JProgressBar();
	JButton close = new JButton(SimpleDesktop.DEFLANG.getString("OK"));

	public OptimizeDialog(JFrame frame, ClientController controller)
	{
		super(frame, SimpleDesktop.DEFLANG.getString("OPTIMIZE_CONNECTION"), false);
		this.controller = controller;
		JPanel main = new JPanel(new BorderLayout(6, 6));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(text, BorderLayout.NORTH);
		main.add(progress, BorderLayout.CENTER);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);
		close.addActionListener(this);
		setSize(360, 140);
		setLocationRelativeTo(frame);
	}

	static void onSwing(Runnable r)
	{
		if (SwingUtilities.isEventDispatchThread())
		{
			r.run();
		}
		else
		{
			SwingUtilities.invokeLater(r);
		}
	}

	public void setOptimizeText(final String description)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				text.setText(description);
			}
		});
	}

	public void setOptimizeMax(final int max)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				progress.setMaximum(max);
			}
		});
	}

	public void setOptimizeProgress(final int n)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				progress.setValue(n);
			}
		});
	}

	public void setOptimizeFinished(final boolean ok)
	{
		onSwing(new Runnable()
		{
			public void run()
			{
				progress.setValue(progress.getMaximum());
				text.setText(SimpleDesktop.DEFLANG.getString(ok ? "DONE" : "OPTIMIZE_FAILED"));
			}
		});
	}

	/**
	 * Shows the dialog and starts the optimisation.
	 */
	public void setVisibleAutoOptimize()
	{
		setOptimizeText(SimpleDesktop.DEFLANG.getString("OPTIMIZE_CONNECTION") + "...");
		setOptimizeProgress(0);
		onSwing(new Runnable()
		{
			public void run()
			{
				setVisible(true);
			}
		});
		new Thread("OptimizeConnection")
		{
			public void run()
			{
				controller.optimizeConnection();
			}
		}.start();
	}

	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}
}
