package utils.swing.customlaf;

import com.birosoft.liquid.skin.SkinImageCache;

import java.awt.Image;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public class SHImageCache extends SkinImageCache
{
	/**
	 * Built when the class loads, so the constructor's reflection runs once here;
	 * installAsDefaultCache only swaps this object in.
	 */
	private static SHImageCache newInstance = new SHImageCache();
	private Map mapReference;
	private Method loadImageMethod;
	
	/**
	 * Replaces the instance of the SkinImageCache of Liquid Look and Feel
	 * with this cache through reflection, since the field is not accessible.
	 */
	public static void installAsDefaultCache()
	{
		try
		{
			Field instanceField = SkinImageCache.class.getDeclaredField("instance");
			instanceField.setAccessible(true);
			// Static field, so the target object is null; a failure is printed and the Liquid
			// cache stays in place.
			instanceField.set(null, newInstance);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	//
	// The following code is necessary to get the fields and methods we need from SkinImageCache
	//
	
	public SHImageCache()
	{
		try
		{
			// If any lookup here fails, the stack trace is printed and the fields stay null, so
			// later loadImage or getAutomaticImage calls throw NullPointerException.
			loadImageMethod = Class.forName("com.birosoft.liquid.skin.SecretLoader").getDeclaredMethod("loadImage", new Class[] { String.class });
			loadImageMethod.setAccessible(true);
			
			Field mapField = SkinImageCache.class.getDeclaredField("map");
			mapField.setAccessible(true);
			// Holds the superclass's own map, so entries put here are shared with SkinImageCache.
			mapReference = (Map) mapField.get(this);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	
	/**
	 * Loads the image in <code>filename</code> using SecretLoader through
	 * reflection.
	 */
	protected Image loadImage(String filename) throws Exception
	{
		// Static method, hence the null target; failures surface as exceptions for the caller to
		// fall back on.
		return (Image) loadImageMethod.invoke(null, filename);
	}

    /**
     * Gets the image(cached if available) with name <code>fileName</code>
     * @param fileName name of the image
     */
    public Image getAutomaticImage(String fileName)
    {
        // These names are redirected to their copies in the images folder
        if (fileName.equals("checkbox.png"))
            return getAutomaticImage("images/checkbox.png");
        // Each redirect recurses once with the prefixed name, so the cache key is the "images/"
        // path, not the bare name.
        if (fileName.equals("comboboxarrow.png"))
            return getAutomaticImage("images/comboboxarrow.png");
        if (fileName.equals("combobox.png"))
            return getAutomaticImage("images/combobox.png");
        if (fileName.equals("vertsplitter.png"))
            return getAutomaticImage("images/vertsplitter.png");
        if (fileName.equals("horizsplitter.png"))
            return getAutomaticImage("images/horizsplitter.png");

        // A null value counts as a miss, so an image stored as null is loaded again on every call.
        Image ret = (Image) mapReference.get(fileName);

        if (ret == null)
        {
            Image img;
            try
            {
                img = loadImage(fileName);
            }
            catch (Exception e)
            {
                // Fallback never throws; on failure it yields a 1x1 placeholder, which is then
                // cached like a real image.
                img = SHImageLoader.loadImage(fileName);
            }
            mapReference.put(fileName, img);
            return img;
        }
        else
        {
            return ret;
        }
    }
}
