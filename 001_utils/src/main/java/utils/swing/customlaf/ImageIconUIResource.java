/*
 * An ImageIcon marked as UIResource, so Swing treats it as look-and-feel supplied.
 */
package utils.swing.customlaf;

import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.plaf.UIResource;

public class ImageIconUIResource extends ImageIcon implements UIResource
{
    public ImageIconUIResource(Image i)
    {
        super(i);
    }
}
