package utils.swing.customlaf;

import com.birosoft.liquid.LiquidButtonUI;
import com.birosoft.liquid.skin.Skin;

import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;

/**
 * Custom LAF component.
 *
 */
public class SHButtonUI extends LiquidButtonUI 
{
	/** Value indicating the color to use for this button. */
	public static final String PROPERTY_COLOR = "color";
	
	/** Color blue. */
	public static final String KEY_COLOR_BLUE = "blue";
	
	/** Color red. */
	public static final String KEY_COLOR_RED = "red";
	
	/** Value indicating how this button is segmented. */
	public static final String PROPERTY_SEGMENTED = "segmented";
	
	/** In case of segmented, left. */
	public static final String KEY_SEGMENTED_LEFT = "left";
	
	/** In case of segmented, center. */
	public static final String KEY_SEGMENTED_CENTER = "center";
	
	/** In case of segmented, right. */
	public static final String KEY_SEGMENTED_RIGHT = "right";
	
	/** In case of segmented, middle. */
	public static final Object KEY_SEGMENTED_MIDDLE = "middle";
	
	/** In case of segmented, top. */
	public static final Object KEY_SEGMENTED_TOP = "top";
	
	/** In case of segmented, bottom. */
	public static final Object KEY_SEGMENTED_BOTTOM = "bottom";
	
	/** Whether the button is left segmented. */
	private boolean isLeft = false;
	
	/** Whether the button is right segmented. */
	private boolean isRight = false;
	
	/** Whether the button is center segmented. */
	private boolean isCenter = false;

	/** Whether the button is top segmented. */
	private boolean isTop = false;
	
	/** Whether the button is bottom segmented. */
	private boolean isBottom = false;
	
	/** Whether the button is middle segmented. */
	private boolean isMiddle = false;
	
	/** Whether the button is red. */
	private boolean isRed = false;
	
	/** Whether the button is blue. */
	private boolean isBlue = false;
	
	/** Used for painting. */
	private Skin skinToolbar;
	
	/** Used for painting. */
	private Skin skinSmallButton;
	
	/** Used for painting. */
	private Skin skinButton;

	/**
	 * Sets the button as red.
	 * 
	 * @param button The button to set color to red.
	 */
	public static void makeButtonRed(JButton button)
	{
		// Read back at paint time by updatePropertyValue.
		button.putClientProperty(PROPERTY_COLOR, KEY_COLOR_RED);
	}
	
	/**
	 * Sets the button as blue.
	 * 
	 * @param button The button to set color to blue.
	 */
	public static void makeButtonBlue(JButton button)
	{
		button.putClientProperty(PROPERTY_COLOR, KEY_COLOR_BLUE);
	}
	
    /**
     * One new UI per button, since each keeps its own segment, colour and skin state.
     */
    public static ComponentUI createUI(JComponent c)
    {
        return new SHButtonUI();
    }
	
    /**
     * Left empty so no focus indicator is drawn.
     */
    public void paintFocus(Graphics g, int buttonHeight)
    {
    }
    
    public void paint(Graphics g,JComponent c)
    {
    	// Properties must be read before the superclass paints, because it asks for the skins.
    	updatePropertyValue(c);
        super.paint(g, c);
    }

    /**
     * Figures out what value the property has.
     * 
     * @param c The button to analyze.
     */
    protected void updatePropertyValue(JComponent c)
    {
    	// Colour flags are only ever set, never cleared, so a later change of the colour property
    	// does not undo an earlier one.
    	String colorPropertyValue = (String) c.getClientProperty(PROPERTY_COLOR);
    	if (colorPropertyValue != null)
    	{
    		if (colorPropertyValue.equals(KEY_COLOR_RED))
    		{
    			isRed = true;
    		}
    		else if (colorPropertyValue.equals(KEY_COLOR_BLUE))
    		{
    			isBlue = true;
    		}
		}
    	
    	// Segment flags are reset first so only one segment position holds at a time; a missing
    	// property leaves them unchanged.
    	String segmentedPropertyValue = (String) c.getClientProperty(PROPERTY_SEGMENTED);
    	if (segmentedPropertyValue != null)
    	{
    		isCenter = false;
    		isRight = false;
    		isLeft = false;
    		isMiddle = false;
    		isBottom = false;
    		isTop = false;
    		
    		if (segmentedPropertyValue.equals(KEY_SEGMENTED_LEFT))
    		{
    			isLeft = true;
    		}	
    		else if (segmentedPropertyValue.equals(KEY_SEGMENTED_RIGHT))
    		{
    			isRight = true;
    		}
    		else if (segmentedPropertyValue.equals(KEY_SEGMENTED_CENTER))
    		{
    			isCenter = true;
    		}
    		else if (segmentedPropertyValue.equals(KEY_SEGMENTED_TOP))
    		{
    			isTop = true;
    		}	
    		else if (segmentedPropertyValue.equals(KEY_SEGMENTED_MIDDLE))
    		{
    			isMiddle = true;
    		}
    		else if (segmentedPropertyValue.equals(KEY_SEGMENTED_BOTTOM))
    		{
    			isBottom = true;
    		}
    	}    	
    }
    
    /**
     * The skin is built once and cached, so flags changed after the first paint have no effect on
     * it. Segment position beats colour; with nothing set the plain image is used.
     */
    public Skin getSkinButton()
    {
        if(skinButton==null)
        {
        	if (isLeft)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-left.png",8, 4, 13, 4, 10);
        	}
        	else if (isRight)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-right.png",8, 4, 13, 4, 10);
        	}
        	else if (isCenter)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-center.png",8, 4, 13, 4, 10);
        	}
        	else if (isTop)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-top.png",8, 4, 13, 4, 10);
        	}
        	else if (isBottom)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-bottom.png",8, 4, 13, 4, 10);
        	}
        	else if (isMiddle)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-middle.png",8, 4, 13, 4, 10);
        	}
        	else if (isRed)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-red.png",8, 4, 13, 4, 10);
        	}
        	else if (isBlue)
        	{
        		skinButton = new Skin("images/toolbar-nonflatted-blue.png",8, 4, 13, 4, 10);
        	}
        	else
        	{
        		skinButton = new Skin("images/toolbar-nonflatted.png",8, 4, 13, 4, 10);
        	}
        		
        }
        return skinButton;
    }
    
    /**
     * Same order and images as getSkinButton, except middle is tested before bottom.
     */
    public Skin getSkinSmallButton()
    {
    	if (skinSmallButton == null)
    	{
	    	if (isLeft)
	    	{
	    		skinSmallButton = new Skin("images/toolbar-nonflatted-left.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isRight)
	    	{
        		skinSmallButton = new Skin("images/toolbar-nonflatted-right.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isCenter)
	    	{
	    		skinSmallButton = new Skin("images/toolbar-nonflatted-center.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isTop)
	    	{
	    		skinSmallButton = new Skin("images/toolbar-nonflatted-top.png",8, 4, 13, 4, 10);
	    	}	
	    	else if (isMiddle)
        	{
        		skinSmallButton = new Skin("images/toolbar-nonflatted-middle.png",8, 4, 13, 4, 10);
        	}
	    	else if (isBottom)
	    	{
	    		skinSmallButton = new Skin("images/toolbar-nonflatted-bottom.png",8, 4, 13, 4, 10);
	    	}
        	else if (isRed)
        	{
        		skinSmallButton = new Skin("images/toolbar-nonflatted-red.png",8, 4, 13, 4, 10);
        	}
        	else if (isBlue)
        	{
        		skinSmallButton = new Skin("images/toolbar-nonflatted-blue.png",8, 4, 13, 4, 10);
        	}
	    	else
	    	{
        		skinSmallButton = new Skin("images/toolbar-nonflatted.png",8, 4, 13, 4, 10);
	    	}
    	}
    	return skinSmallButton;
    }
    
    /**
     * Same selection as getSkinSmallButton, cached separately.
     */
    public Skin getSkinToolbar()
    {
    	if (skinToolbar == null)
    	{
	    	if (isLeft)
	    	{
        		skinToolbar = new Skin("images/toolbar-nonflatted-left.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isRight)
	    	{
        		skinToolbar = new Skin("images/toolbar-nonflatted-right.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isCenter)
	    	{
	    		skinToolbar = new Skin("images/toolbar-nonflatted-center.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isTop)
	    	{
	    		skinToolbar = new Skin("images/toolbar-nonflatted-top.png",8, 4, 13, 4, 10);
	    	}	
	    	else if (isMiddle)
        	{
        		skinToolbar = new Skin("images/toolbar-nonflatted-middle.png",8, 4, 13, 4, 10);
        	}
	    	else if (isBottom)
	    	{
	    		skinToolbar = new Skin("images/toolbar-nonflatted-bottom.png",8, 4, 13, 4, 10);
	    	}
	    	else if (isRed)
        	{
        		skinToolbar = new Skin("images/toolbar-nonflatted-red.png",8, 4, 13, 4, 10);
        	}
        	else if (isBlue)
        	{
        		skinToolbar = new Skin("images/toolbar-nonflatted-blue.png",8, 4, 13, 4, 10);
        	}
	    	else
	    	{
        		skinToolbar = new Skin("images/toolbar-nonflatted.png",8, 4, 13, 4, 10);
	    	}
    	}
    	return skinToolbar;
    }
}
