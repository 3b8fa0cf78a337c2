/*
 * Turns a color into a lightened gray: 0.6 red + 0.3 green + 0.1 blue, plus 50, capped at 255;
 * pure red gives 153 + 50 = 203.
 */
package utils.simplegraphs;

import java.awt.Color;

public class ColorUtil
{
    public static Color toGrayscale(Color color)
    {
        int y = (int) (0.6 * color.getRed() + 0.3 * color.getGreen()
                + 0.1 * color.getBlue());
                
        y += 50;
        y = Math.min(255, y);
        
        return new Color(y, y, y);
    }
    
}
