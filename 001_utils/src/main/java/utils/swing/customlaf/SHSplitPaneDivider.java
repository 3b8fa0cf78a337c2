package utils.swing.customlaf;

import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;

import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * Split pane divider painted with the splitter skin that fits its orientation.
 */
public class SHSplitPaneDivider extends BasicSplitPaneDivider
{
	public SHSplitPaneDivider(BasicSplitPaneUI ui)
	{
		super(ui);
	}

	public void paint(Graphics g)
	{
		// A left/right split has an upright divider. SHImageCache redirects both names to images/.
		Skin skin = new Skin(orientation == JSplitPane.HORIZONTAL_SPLIT ? "vertsplitter.png" : "horizsplitter.png", 1, 5, 5, 5, 5);
		skin.draw(g, 0, getWidth(), getHeight());
		super.paint(g);
	}
}
