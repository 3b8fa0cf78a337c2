package utils.swing.customlaf;

import com.birosoft.liquid.LiquidSeparatorUI;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.plaf.ComponentUI;

/**
 * This class implements a separator for the LIQUID look and feel.
 * Horizontal separators whose parent is not a JComponent are drawn as a
 * two-tone line; all others are painted by the Liquid separator.
 *
 */
public class SHSeparatorUI extends LiquidSeparatorUI {
    public static ComponentUI createUI(JComponent c) {
        return new SHSeparatorUI();
    }

    public void paint(Graphics g, JComponent c)
    {
    	// Vertical separators and those inside a JComponent parent, such as menus, fall through to
    	// the Liquid painting.
    	if(((JSeparator)c).getOrientation()!=JSeparator.VERTICAL && !((c.getParent()) instanceof JComponent))
    	{
	        // Two lines from the middle: a grey one at y and a white one just below it, giving an
	        // etched look.
	        int y = c.getHeight()/2;
	        g.setColor(new Color(189,188,188));
	        g.drawLine(0, y, c.getWidth(), y);
	        g.setColor(new Color(255,255,255));
	        g.drawLine(0, y+1, c.getWidth(), y+1);
    	}
    	else super.paint(g,c);
    }
}
