package utils.swing.customlaf;

import com.birosoft.liquid.skin.Skin;

/**
* 
* The icon used by the LIQUID look and feel for its radio buttons.
*/
public class SHRadioButtonIcon extends SHCheckBoxIcon {
    static Skin skin;

    /**
     * Returns the skin.
     * @return the radio button skin
     */
    public Skin getSkin()
    {
        if(skin == null)
        {
            // Created on first call and shared by all instances; the check is not synchronized.
            skin = new Skin("images/radiobutton.png", 8, 0);
        }
        return skin;
    }
}
