package utils.swing.customlaf;

import com.birosoft.liquid.LiquidSliderUI;

import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Liquid slider that paints no focus indicator.
 *
 */
public class SHSliderUI extends LiquidSliderUI {
    /**
     * A new instance per slider.
     */
    public static ComponentUI createUI(JComponent c) {
        return new SHSliderUI();
    }

    /**
     * Paints no focus indicator.
     */
    public void paintFocus(Graphics g)
    {

    }

}
