package utils.swing.customlaf;

import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane UI for the LIQUID look and feel that uses
 * {@link SHSplitPaneDivider} as its divider.
 *
 */
public class SHSplitPaneUI extends BasicSplitPaneUI
{
    /**
     * Creates the {@link BasicSplitPaneUI}.
     */
    public static ComponentUI createUI(JComponent x) {
        return new SHSplitPaneUI();
    }

    /**
     * Creates the default divider.
     */
    public BasicSplitPaneDivider createDefaultDivider()
    {
        // Every split pane made by this UI gets the custom divider.
        return new SHSplitPaneDivider(this);
    }


}
