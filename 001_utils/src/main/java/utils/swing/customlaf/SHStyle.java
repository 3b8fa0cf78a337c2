/*
 * Holds the shared fonts, colors and borders of the panels as public static constants, built once
 * when the class loads. The same constants also back the SwingStyleInterface getters of the single
 * INSTANCE. Image icons are handed off to ImageLoader.
 */
package utils.swing.customlaf;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;
import javax.swing.border.MatteBorder;

import com.syrorio.shelp.util.SimpleHelpLiquidLnf;
import com.syrorio.shelp.util.SwingUtil;
import com.syrorio.utils.ImageLoader;
import utils.swing.SwingStyleInterface;
import utils.swing.borders.RoundRectBorder;

/**
 * Contains general styling information for all the applet panels.
 */
public class SHStyle extends SwingStyleInterface
{
	/**
	 * This is created before the fields below are set, which works because its getters read those
	 * static fields only when they are called.
	 */
	public static final SHStyle INSTANCE = new SHStyle();

	/**
	 * Derived at class load from the default font of the look and feel, at 11, 12 and 16 points.
	 */
	public static final Font
    	tinyFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(11f),
    	smallFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(12f),
    	largeFont = SimpleHelpLiquidLnf.getDefaultFont().deriveFont(16f);
	
    public static final Color LIST_BACKGROUND_SELECTED = new Color(162, 207, 255);

    public static final Color
        BORDER_COLOR = new Color(200,200,200),
        BORDER_COLOR_LIGHT=new Color(240, 240, 240),
        BACKGROUND_COLOR = new Color(230,230,230),
        JPANEL_BACKGROUND_COLOR = new Color(220, 219, 218),
        APPLET_BACKGROUND = new Color(250,250,250),
        JPANEL_BACKGROUND_COLOR_BLUE = new Color(230,230,255),
        CHAT_BACKGROUND_COLOR_BLUE = new Color(250,245,255), // Violet-ish, "slightly" grayish Blue
        EXAMPLE_TEXT_COLOR = new Color (80, 80, 80), 
        EXAMPLE_TEXT_COLOR_LIGHT = new Color (120, 120, 120);

    public static final String
        EXAMPLE_TEXT_COLOR_LIGHT_HTML = "#8A8A8A";

    public static final Color
        EXAMPLE_TEXT_COLOR_LIGHTEST = new Color (160, 160,160),
    		ERROR_TEXT_COLOR = new Color(188,36,16);    		
        
    public static final float
        EXAMPLE_TEXT_FONT_SIZE = 10,
    		LARGE_FONT_SIZE = 16,
    		SMALL_FONT_SIZE = 12;
        
    /**
     * The red variant draws a one-pixel darker red line outside four pixels of padding on each
     * side.
     */
    public static final Border 
    	TEXTFIELDBORDER = SwingUtil.JTEXTFIELD_REF.getBorder(),
        TEXTFIELDBORDER_RED = BorderFactory.createCompoundBorder
        ( BorderFactory.createLineBorder(Color.red.darker()),
          BorderFactory.createEmptyBorder(4,4,4,4)),
        EMPTYBORDER=BorderFactory.createEmptyBorder(3,3,3,3);


    public static final RoundRectBorder
        ROUNDRECTBORDER = new RoundRectBorder(new Color(200,200,200),10,0),
    		ROUNDRECTBORDER_THICKER = new RoundRectBorder(new Color(150,150,150),10,0);
       
   
    static{
        // Static initializers run in text order, so this block must stay below both borders and
        // BACKGROUND_COLOR.
        ROUNDRECTBORDER.setFillColor(BACKGROUND_COLOR);
        ROUNDRECTBORDER.setWidth(1);
        ROUNDRECTBORDER_THICKER.setFillColor(BACKGROUND_COLOR);
        ROUNDRECTBORDER_THICKER.setWidth(4);
    }
    
    public static final Color
    	POPUP_BORDER_COLOR = new Color ( 179, 195, 226 ),
        MINI_PROGRESS_FILL = new Color (102, 136, 186),
        TABLE_BORDER_DARK = new Color(220,230,240);
    
	/**
	 * One-pixel matte borders: the first two draw only a top edge, the last only a bottom edge.
	 */
	public static final MatteBorder
		lightTopBorder=BorderFactory.createMatteBorder(1,0,0,0,new Color(252, 252, 252)),
		darkTopBorder=BorderFactory.createMatteBorder(1,0,0,0,TABLE_BORDER_DARK),
		darkBottomBorder=BorderFactory.createMatteBorder(0,0,1,0,new Color(238, 238, 238));
		
	/**
	 * Returns the shared border object itself, so a change made through one caller shows on every
	 * component that uses it.
	 */
	public Border getBorder()
    {
        return ROUNDRECTBORDER;
    }
	public ImageIcon getImageIcon(String resource)
	{
		return ImageLoader.getImageIcon(resource);
	}
	public ImageIcon getDisabledImageIcon(String resource)
	{
		return ImageLoader.getImageIconDisabled(resource);
	}
	/**
	 * Matches the fill color given to both rounded borders.
	 */
	public Color getInnerBorderColor()
	{
		return BACKGROUND_COLOR;
	}
	public Color getBorderColor()
	{
		return BORDER_COLOR;
	}
	public Color getExampleTextColor()
	{
		return EXAMPLE_TEXT_COLOR;
	}
}
