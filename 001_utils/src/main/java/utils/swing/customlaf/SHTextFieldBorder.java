package utils.swing.customlaf;

import com.birosoft.liquid.borders.LiquidTextFieldBorder;
import com.birosoft.liquid.skin.Skin;

import java.awt.Component;
import java.awt.Insets;

/**
 * This is the class responsible for painting the custom border for text
 * fields and text areas. Through the insets given to the constructor one can
 * control the size of the border. If no insets are given, this border has
 * the same insets as liquid.
 *
 */
public class SHTextFieldBorder extends LiquidTextFieldBorder
{
	/**
	 * Created lazily per border instance, not shared.
	 */
	private Skin skin = null;
	private Insets insets;
	
	public SHTextFieldBorder(Insets insets)
	{
		// Stored as given; the caller should not change the Insets object later, because it is
		// returned directly.
		this.insets = insets;
	}

	public SHTextFieldBorder()
	{
		
	}

	/**
	 * Returns the insets of the border if the insets are specified or the
	 * results of the liquid border if insets == null
	 */
	public Insets getBorderInsets(Component c)
	{
		// Null insets, as from the no-argument constructor, fall back to the Liquid border's
		// insets.
		if(insets == null) return super.getBorderInsets(c);
		return insets;
	}
	
	/**
	 * Returns the text box skin, created on first use.
	 */
	public Skin getSkin()
	{
		if(skin == null)
		{
			skin = new Skin("images/textbox.png", 2, 3);

		}
		return skin;
	}
}
