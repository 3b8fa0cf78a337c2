package utils.swing.customlaf;

import com.birosoft.liquid.LiquidRadioButtonUI;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicRadioButtonUI;

/**
 * This class implements a radio button for the LIQUID look and feel.
 * In this case, only the portion that draws the checkbox itself is
 * implemented by SHRadioButtonIcon
 */
public class SHRadioButtonUI extends BasicRadioButtonUI
{
    /**
     * One UI instance is shared by every radio button, so it must hold no per-component state.
     */
    private static final SHRadioButtonUI staticButtonUI = new SHRadioButtonUI();
    private static SHRadioButtonIcon skinnedIcon;

    /**
     * Creates an UI for a Component
     * @param c The component to create the UI for.
     */
    public static ComponentUI createUI(JComponent c)
    {
        // Called only for its side effects; the Liquid UI it returns is discarded.
        LiquidRadioButtonUI.createUI(c);
        return staticButtonUI;
    }

    protected SHRadioButtonIcon getSkinnedIcon()
    {
        if(skinnedIcon == null)
        {
            skinnedIcon = new SHRadioButtonIcon();
        }
        return skinnedIcon;
    }

    /**
     * Invokes <code>BasicRadioButtonUI.installUI(c)</code> and then
     * replaces the icon with the skinned radio button icon.
     *
     * @param c component to configure for the LIQUID look and feel
     */
    public void installUI(JComponent c) {
        super.installUI(c);
        // Must follow super.installUI, which sets the default icon this replaces.
        icon = getSkinnedIcon();
    }
}
