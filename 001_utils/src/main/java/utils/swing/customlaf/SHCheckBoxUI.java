/*
 * Puts a custom check box look into the Liquid look and feel by writing static fields of
 * LiquidCheckBoxUI through reflection. The constructor sets the shared icon to an SHCheckBoxIcon.
 * The first createUI call stores a new SHCheckBoxUI as the shared UI. Every createUI call then
 * returns whatever LiquidCheckBoxUI.createUI returns.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidCheckBoxUI;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.reflect.Field;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

public class SHCheckBoxUI extends LiquidCheckBoxUI
{

    private SHCheckBoxIcon skinned;

    public SHCheckBoxUI()
    {
        Field field;
        try
        {
            skinned = new SHCheckBoxIcon();
            // Replace the icon shared by all Liquid check boxes with the custom one
            field = LiquidCheckBoxUI.class.getDeclaredField("skinnedIcon");
            field.setAccessible(true);
            field.set(null, skinned);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    protected void paintFocus(Graphics graphics, Rectangle rectangle, Dimension dimension)
    {
    }

    private static boolean first = true;

    public static ComponentUI createUI(JComponent c)
    {
        if (first) 
        {
            // Cleared before the reflective swap, so the swap is attempted only once even if it
            // throws.
            first = false;
            try 
            {
                // Replace the shared Liquid UI instance (a non-final field; Java 17 lets no final one change)
                Field field = LiquidCheckBoxUI.class.getDeclaredField("checkBoxUI");
                field.setAccessible(true);
                field.set(null, new SHCheckBoxUI());
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
        }
        
        return LiquidCheckBoxUI.createUI(c);
    }

}
