package utils.swing.customlaf;

import java.awt.Component;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.InputStream;

import com.syrorio.utils.StreamUtils;

/**
 * This is a tweaked version of the image loading routine of LIQUID look and feel. It is used
 * in situations where SecretLoader (the standard image loader of Liquid) fails.
 */
public class SHImageLoader
{
	/**
	 * Shared 1x1 placeholder returned on every failure; callers get the same object each time.
	 */
	final static BufferedImage image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
	/**
	 * MediaTracker needs some component; this label is never shown.
	 */
	static Component component = new Label();

	/**
	 * This routine fails safely by returning a blank image if the filename cannot be loaded. The
	 * variations are a quick and dirty fix for getResourceAsStream()
	 */
	static Image loadImage(String fileName)
	{
		byte[] byteArray = null;
		try
		{
			InputStream fis = SHImageLoader.class.getResourceAsStream("utils/swing/customlaf/" + fileName);
			if (fis == null)
			{
				// The relative name resolves against this class's package, so the absolute form is
				// tried when it finds nothing.
				fis = SHImageLoader.class.getResourceAsStream("/utils/swing/customlaf/" + fileName);
			}
    	    // A null stream from both lookups lands in the outer catch and returns the
    	    // placeholder.
    	    byteArray = StreamUtils.readAll(fis);
    	    Image img = Toolkit.getDefaultToolkit().createImage(byteArray, 0, byteArray.length);
    	    MediaTracker tracker = new MediaTracker(component);
    	    tracker.addImage(img, 0);
    	    try
    	    {
    	    	// Blocks until decoding finishes so callers get a fully loaded image; interruption
    	    	// is ignored and the image is returned as is.
    	    	tracker.waitForID(0);
    	    }
    	    catch(Throwable t)
    	    {
    	    	
    	    }
    	    return img;
    	}
    	
    	catch (Throwable t)
    	{
    		t.printStackTrace();
    		return image;
    	}
	}
public static void main(String[] args) {
	loadImage("images/menuradio.png");
}

}
