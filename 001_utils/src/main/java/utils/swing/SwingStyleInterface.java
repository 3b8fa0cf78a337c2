package utils.swing;

import java.awt.Color;

import javax.swing.ImageIcon;
import javax.swing.border.Border;

/**
 * The borders, colours and icons a style gives the panels that use it.
 */
public abstract class SwingStyleInterface
{
	public abstract Border getBorder();

	public abstract ImageIcon getImageIcon(String resource);

	public abstract ImageIcon getDisabledImageIcon(String resource);

	public abstract Color getInnerBorderColor();

	public abstract Color getBorderColor();

	public abstract Color getExampleTextColor();
}
