/*
 * A Liquid check box icon whose skin is loaded from images/checkbox.png on first request and
 * reused afterwards.
 */
package utils.swing.customlaf;

import com.birosoft.liquid.LiquidCheckBoxIcon;
import com.birosoft.liquid.skin.Skin;

public class SHCheckBoxIcon extends LiquidCheckBoxIcon
{

    public SHCheckBoxIcon()
    {
        super();
    }

    public Skin getSkin()
    {
        if (skin == null) {
            skin = new Skin("images/checkbox.png", 8, 0);
        }

        return skin;
    }
    
}
