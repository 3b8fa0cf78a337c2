/*
 * Menu bar UI that Swing gets from the static createUI factory, which makes a new instance for
 * each menu bar, and whose paint draws nothing.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicMenuBarUI;

public class SHMenuBarUI extends BasicMenuBarUI
{
    static Skin skin;
    public static ComponentUI createUI(JComponent c)
    {
        return new SHMenuBarUI();
    }
    
    // The menu bar paints no background
    public void paint(Graphics g, JComponent c)
    {
    }
}
