/*
 * Stand-in for com.birosoft.liquid.LiquidButtonUI of the Liquid look and feel (liquidlnf.jar), which
 * no package registry serves. Only the members the utils.swing.customlaf classes use; it paints
 * its skin under the Basic look and feel's text and icon.
 */
package com.birosoft.liquid;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.AbstractButton;
import javax.swing.ButtonModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.LookAndFeel;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicButtonUI;

import com.birosoft.liquid.skin.Skin;

public class LiquidButtonUI extends BasicButtonUI
{
	private Skin skinButton;

	/** Width of the button being painted, for paintFocus. */
	private int width;

	public static ComponentUI createUI(JComponent c)
	{
		return new LiquidButtonUI();
	}

	/**
	 * The skin frame for the button's state: 0 normal, 1 rollover, 2 pressed, 3 disabled, plus 4
	 * when selected or the default button.
	 */
	static int stateIndex(AbstractButton b)
	{
		ButtonModel model = b.getModel();
		int index = !model.isEnabled() ? 3 : model.isPressed() && model.isArmed() ? 2 : model.isRollover() ? 1 : 0;
		if (model.isSelected() || b instanceof JButton && ((JButton) b).isDefaultButton())
		{
			index += 4;
		}
		return index;
	}

	protected void installDefaults(AbstractButton b)
	{
		super.installDefaults(b);
		LookAndFeel.installProperty(b, "opaque", Boolean.FALSE);
		b.setRolloverEnabled(true);
	}

	public void paint(Graphics g, JComponent c)
	{
		AbstractButton b = (AbstractButton) c;
		width = c.getWidth();
		int height = c.getHeight();
		if (b.isContentAreaFilled())
		{
			Skin skin;
			if (Boolean.TRUE.equals(c.getClientProperty("JToolBar.isToolbarButton")))
			{
				skin = getSkinToolbar();
			}
			else if (width < 21 || height < 21)
			{
				skin = getSkinSmallButton();
			}
			else
			{
				skin = getSkinButton();
			}
			skin.draw(g, stateIndex(b), width, height);
		}
		super.paint(g, c);
		if (b.isFocusPainted() && b.hasFocus())
		{
			paintFocus(g, height);
		}
	}

	public void paintFocus(Graphics g, int buttonHeight)
	{
		g.setColor(new Color(90, 140, 210));
		g.drawRoundRect(2, 2, width - 5, buttonHeight - 5, 8, 8);
	}

	public Skin getSkinButton()
	{
		if (skinButton == null)
		{
			skinButton = new Skin("button.png", 8, 4, 13, 4, 10);
		}
		return skinButton;
	}

	public Skin getSkinSmallButton()
	{
		return getSkinButton();
	}

	public Skin getSkinToolbar()
	{
		return getSkinButton();
	}
}
