/*
 * Renders a Swing panel off screen at a chosen size onto a white ARGB image, and can write that
 * image as a PNG file.
 */
package utils.simplegraphs;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

public class PanelExporter
{
    public static BufferedImage exportPanelToImage(JPanel panel, int w, int h)
    {
        BufferedImage bimg = new BufferedImage(w,h,BufferedImage.TYPE_INT_ARGB);
        Graphics g = bimg.getGraphics();
        
        g.setColor(Color.white);
        g.fillRect(0,0,  w,h);
       
        Dimension d = panel.getSize();
        
        // The panel is resized to w by h while it paints, so code that lays out from its own size
        // fills the image; its old size is restored afterwards.
        panel.setSize(w,h);
        
        panel.paint(g);
        
        panel.setSize(d);
        
        return bimg;
    }
    
    public static void exportPanelToPngFile(JPanel panel, int w, int h, File file) throws IOException
    {
        BufferedImage bimg = exportPanelToImage(panel,  w,  h) ;
        ImageIO.write(bimg, "PNG", file);
    }
}
