package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.ClientController;
import com.syrorio.shelp.applet.properties.StaticProperties;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * The session's screen settings (modal): colour, colour levels, delay between updates, chunk
 * size (large 51 or small 52), and the remote desktop's background, visual effects and hardware
 * acceleration. OK applies what was changed to the controller and saves it as the setting the
 * next session starts with.
 */
public class TuneDialog extends JDialog implements ActionListener
{
	ClientController controller;

	JCheckBox colour = new JCheckBox(SimpleDesktop.DEFLANG.getString("TUNE_COLOUR"));
	JSlider depth = new JSlider(4, 255);
	JSpinner delay = new JSpinner(new SpinnerNumberModel(83, 40, 5000, 10));
	JRadioButton large = new JRadioButton(SimpleDesktop.DEFLANG.getString("AVERAGE_CONNECTION"));
	JRadioButton small = new JRadioButton(SimpleDesktop.DEFLANG.getString("SLOW_CONNECTION"));
	JCheckBox background = new JCheckBox(SimpleDesktop.DEFLANG.getString("TUNE_BACKGROUND"));
	JCheckBox aero = new JCheckBox(SimpleDesktop.DEFLANG.getString("TUNE_AERO"));
	JCheckBox hwaccel = new JCheckBox(SimpleDesktop.DEFLANG.getString("TUNE_HWACCEL"));

	JButton ok = new JButton(SimpleDesktop.DEFLANG.getString("OK"));
	JButton cancel = new JButton(SimpleDesktop.DEFLANG.getString("CANCEL"));

	boolean colour0, large0, background0, aero0, hwaccel0;
	int depth0, delay0;

	public TuneDialog(JFrame frame, ClientController controller)
	{
		super(frame, SimpleDesktop.DEFLANG.getString("CONNECTION_TUNING"), true);
		this.controller = controller;

		colour0 = controller.isColour();
		depth0 = Math.max(4, Math.min(255, controller.getColourDepth()));
		delay0 = Math.max(40, Math.min(5000, controller.getUpdateDelay()));
		large0 = controller.getFiltering() != 52;
		background0 = StaticProperties.getBooleanProp(StaticProperties.PROP_BGSTATE, false);
		aero0 = StaticProperties.getBooleanProp(StaticProperties.PROP_AEROSTATE, false);
		hwaccel0 = StaticProperties.getBooleanProp(StaticProperties.PROP_USEHWACCEL, true);

		colour.setSelected(colour0);
		depth.setValue(depth0);
		delay.setValue(Integer.valueOf(delay0));
		ButtonGroup bg = new ButtonGroup();
		bg.add(large);
		bg.add(small);
		large.setSelected(large0);
		small.setSelected(!large0);
		background.setSelected(background0);
		aero.setSelected(aero0);
		hwaccel.setSelected(hwaccel0);

		JPanel grid = new JPanel(new GridLayout(0, 2, 6, 4));
		grid.add(colour);
		grid.add(new JLabel());
		grid.add(new JLabel(SimpleDesktop.DEFLANG.getString("TUNE_COLOUR_DEPTH")));
		grid.add(depth);
		grid.add(new JLabel(SimpleDesktop.DEFLANG.getString("TUNE_UPDATE_DELAY")));
		grid.add(delay);
		grid.add(large);
		grid.add(small);
		grid.add(background);
		grid.add(aero);
		grid.add(hwaccel);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel main = new JPanel(new BorderLayout(6, 6));
		main.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		main.add(grid, BorderLayout.CENTER);
		main.add(buttons, BorderLayout.SOUTH);
		setContentPane(main);
		ok.addActionListener(this);
		cancel.addActionListener(this);
		getRootPane().setDefaultButton(ok);
		pack();
		setLocationRelativeTo(frame);
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource() == ok)
		{
			apply();
		}
		dispose();
	}

	void apply()
	{
		if (colour.isSelected() != colour0)
		{
			controller.setColour(colour.isSelected());
			StaticProperties.setPropAndSave(StaticProperties.PROP_COLOUR, colour.isSelected() ? "on" : "off");
		}
		if (depth.getValue() != depth0)
		{
			controller.setColourDepth(depth.getValue());
			StaticProperties.setPropAndSave(StaticProperties.PROP_COLDEPTH, "" + depth.getValue());
		}
		int d = ((Number) delay.getValue()).intValue();
		if (d != delay0)
		{
			controller.setUpdateDelay(d);
			StaticProperties.setPropAndSave(StaticProperties.PROP_UPDATEDELAY, "" + d);
		}
		if (large.isSelected() != large0)
		{
			controller.setFiltering(large.isSelected() ? 51 : 52);
			StaticProperties.setPropAndSave(StaticProperties.PROP_FILTERING, large.isSelected() ? "large" : "small");
		}
		if (background.isSelected() != background0)
		{
			controller.setBackgroundImageState(background.isSelected());
			StaticProperties.setPropAndSave(StaticProperties.PROP_BGSTATE, "" + background.isSelected());
		}
		if (aero.isSelected() != aero0)
		{
			controller.setAeroEffectsState(aero.isSelected());
			StaticProperties.setPropAndSave(StaticProperties.PROP_AEROSTATE, "" + aero.isSelected());
		}
		if (hwaccel.isSelected() != hwaccel0)
		{
			controller.setUseHardwareAcceleration(hwaccel.isSelected());
			StaticProperties.setPropAndSave(StaticProperties.PROP_USEHWACCEL, "" + hwaccel.isSelected());
		}
	}
}
