/*
 * Swing panel drawing a time-value model as a grid of colored cells: columns are bars, rows are
 * value bands. Each paint sizes and centers the cells from the panel size, draws grid lines, then
 * centers a no-data text or fills cells. With ignoreTime set, the default, the newest values take
 * one column each from the right; otherwise samples are grouped into equal time slots of a
 * 30-second window and each slot shows its average. A bar is its top cell plus every cell below
 * it, colored per row from a cached gradient or with the foreground and fill colors, in color or
 * gray.
 */
package utils.simplegraphs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

import javax.swing.JFrame;
import javax.swing.JPanel;

public class SimpleBarGraph extends JPanel
{
    private Color backgroundColor = Color.white;
    
    /**
     * Same as the background by default, so grid lines cannot be seen until this is changed, as
     * main does.
     */
    private Color gridLinesColor = Color.white;
    
    private Color foregroundColor = Color.red;
    
    private Color fillBarColor = Color.pink;
    
    private Color gradientEnd = Color.red;
    
    private Color gradientStart = Color.blue;
    
    /**
     * Row colors, index 0 for the top row; paintComponent builds them when missing and
     * setGrayScale clears them so they follow the current palette.
     */
    private Color[] gradientColorList = null;
    
    
    
    /**
     * The gray variants come from the literal colors, not from the fields above, so changing those
     * fields does not change these.
     */
    private Color foregroundColor_gray = ColorUtil.toGrayscale(Color.red);
    
    private Color fillBarColor_gray = ColorUtil.toGrayscale(Color.pink);
    
    private Color gradientEnd_gray = ColorUtil.toGrayscale(Color.red);
    
    private Color gradientStart_gray = ColorUtil.toGrayscale(Color.blue);
    
    
    
    private boolean gradientColors = true;
    
    /**
     * Grayscale is on by default.
     */
    private boolean grayscale=true;
    
    private boolean showGridLines = true;
    
    /**
     * Width of the time window in milliseconds, 30 seconds; read only by drawData.
     */
    private long timePeriod = 1000*30;
    
    /**
     * In drawData startTime is the right, latest edge of the window and endTime the left edge,
     * timePeriod earlier.
     */
    private long startTime = System.currentTimeMillis();
    
    private long endTime = System.currentTimeMillis() - timePeriod;
    
    private double maxValue = 100.0;
    
    private double minValue = 0;
    
    private int xGridBlocks = 30;
    
    private int yGridBlocks = 10;
    
    /**
     * When set, drawData moves the window so its right edge is the newest sample's time rounded
     * down to a whole second.
     */
    private boolean followData = true;
    
    private TimeValueModel model;
    
    /**
     * Margins that center the grid when the size does not divide evenly; recomputed on each paint
     * together with the steps and size, and read by fillBlock and drawGrids.
     */
    private int xBuffer=0;
    
    private int yBuffer=0;
    
    private int xPixelsStep;
    
    private int yPixelsStep;
    
    private int width;
    
    private int height;
    
    private String noDataString=null;
    
    /**
     * True routes painting to drawDataIgnoreTime, which uses only the values and their order, not
     * their times.
     */
    private boolean ignoreTime = true;
    
    public void paintComponent(Graphics g)
    {
        // Built only in gradient mode and only when no list is cached, one color per row.
        if (gradientColors && gradientColorList == null)
        {
            gradientColorList = new Color[yGridBlocks];
            for (int i = 0; i < yGridBlocks; i++)
            {
                if (grayscale)
                {
                    gradientColorList[i] = getGradientStepColor(gradientStart_gray, gradientEnd_gray, i, yGridBlocks);
                }
                else
                {
                    gradientColorList[i] = getGradientStepColor(gradientStart, gradientEnd, i, yGridBlocks);
                }
                
            }
        }
        
        
        Graphics2D g2d = (Graphics2D) g;
        
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2d.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
                        
        g2d.setColor(backgroundColor);
        g2d.fillRect(0,0,  getWidth(), getHeight());
        
        width = getWidth();
        height = getHeight();
        
        // Example: a width of 200 over 30 columns gives a step of 6; the leftover 20 pixels become
        // a margin of 10 on each side, and the step recomputed from 180 stays 6. A height of 200
        // over 10 rows gives 20 with no margin.
        xPixelsStep = width / xGridBlocks;
        yPixelsStep= height / yGridBlocks;
        
        xBuffer = (width - (xPixelsStep*xGridBlocks) )/2;
        yBuffer= (height - (yPixelsStep*yGridBlocks) )/2;
        
        xPixelsStep = (width - 2*xBuffer) / xGridBlocks;
        yPixelsStep = (height - 2*yBuffer) / yGridBlocks;
        
        // Grid lines go down before the bars, and fillBlock leaves a one-pixel edge so they stay
        // visible.
        if (showGridLines)
            drawGrids(g2d);
        
        boolean dataAvailable = model != null && model.getSize() > 0;
        if (!dataAvailable)
        {
            g2d.setColor(Color.BLACK);
            String str="N/A";
            if (noDataString != null)
            {
                str = noDataString;
            }
            
            TextLayout tl = new TextLayout(str, g2d.getFont(), g2d.getFontRenderContext());
            
            Rectangle2D bounds = tl.getBounds();
            
            // Centers the text across; the baseline sits half the text height below the middle, so
            // the text sits centered on the middle line.
            tl.draw(g2d, (float)((width - bounds.getWidth())/2.0), (float)(height/2 +  bounds.getHeight()/2.0) );
            
            return;
        }
        
        
        if (ignoreTime)
        {
            drawDataIgnoreTime(g2d);
        }
        else
            drawData(g2d);
        
        
        
    }
    
    private void drawData(Graphics2D g2d)
    {
        if (model == null || model.getSize() == 0)
        {        
            return;
        }
        
        if (followData)
        {
            // Example: a newest time of 12345 ms gives a right edge of 12000 and a left edge of
            // -18000.
            startTime = (model.getLastTime() / 1000) * 1000;
            endTime = startTime - timePeriod;
        }
        
        
        
        if (grayscale)
        {
            g2d.setColor(foregroundColor_gray);
        }
        else
        {
            g2d.setColor(foregroundColor);
        }
                        
        
        
        long xDiff = startTime - endTime;
        double yDiff = maxValue - minValue;
        
        int previousXBlock = -1;
        double previousTotal = 0;
        int previousCount = 0;
        
        // Walks from the last index to the first, skipping samples outside the window; consecutive
        // samples landing in one column are summed and counted so their average sets the bar
        // height.
        for (int index = model.getSize()-1; index >= 0; index--)
        {
            long time = model.getTime(index);
            double value = model.getValue(index);
            
            //Don't paint what we aren't displaying
            if (time < endTime || time > startTime)
                continue;
            
            double diff = time - endTime;
            double percentageX = diff / xDiff;
            double blockPercentage = 1.0 / xGridBlocks;
            // Dividing by 1/xGridBlocks splits the window into xGridBlocks equal time slots; a
            // sample a quarter of the way in lands in column 7 of 30.
            int xBlock = (int) (percentageX / blockPercentage);
            
            
            
            // A new column means the previous one is complete: it is drawn from its average, and
            // the sums restart with the current sample.
            if (previousXBlock != xBlock && previousXBlock != -1)
            {   
                double avgValue = previousTotal/previousCount;
                
                //We are at a different time block than previous
                //Fill previous column...
                
                diff = avgValue - minValue;
                double percentageY = diff / yDiff;
                blockPercentage = 1.0 / yGridBlocks;
                // Rows count down from the top: with range 0 to 100 and 10 rows, an average of 35
                // covers 3 whole bands, so the top cell is row 10 - 3 - 1 = 6 and rows 7 to 9 are
                // filled below it.
                int yBlock = yGridBlocks - (int) (percentageY / blockPercentage) - 1;
                
                if (gradientColors)
                {
                    fillBlock(g2d, previousXBlock, yBlock, gradientColorList[yBlock]);
                    for (int i = yBlock + 1; i < yGridBlocks; i++)
                    {
                        fillBlock(g2d, previousXBlock, i, gradientColorList[i]);
                    }
                }
                else
                {
                    if (grayscale)
                        fillBlock(g2d, previousXBlock, yBlock, foregroundColor_gray);
                    else 
                        fillBlock(g2d, previousXBlock, yBlock, foregroundColor);
                    
                    
                    for (int i = yBlock + 1; i < yGridBlocks; i++)
                    {
                        if (grayscale)
                            fillBlock(g2d, previousXBlock, i, fillBarColor_gray);
                        else
                            fillBlock(g2d, previousXBlock, i, fillBarColor);
                    }
                }
                
                previousTotal = value;
                previousCount = 1;
                previousXBlock = xBlock;
            }
            else
            {
                previousXBlock = xBlock;
                previousTotal += value;
                previousCount++;
            }
        }
        
        // The loop draws a column only when it meets the next one, so the last column collected is
        // drawn here.
        if (previousXBlock != -1)
        {   
            double avgValue = previousTotal/previousCount;
            
            //Fill the last column...
            
            double diff = avgValue - minValue;
            double percentageY = diff / yDiff;
            double blockPercentage = 1.0 / yGridBlocks;
            int yBlock = yGridBlocks - (int) (percentageY / blockPercentage) - 1;
            
            if (gradientColors)
            {
                fillBlock(g2d, previousXBlock, yBlock, gradientColorList[yBlock]);
                for (int i = yBlock + 1; i < yGridBlocks; i++)
                {
                    fillBlock(g2d, previousXBlock, i, gradientColorList[i]);
                }
            }
            else
            {
                if (grayscale)
                    fillBlock(g2d, previousXBlock, yBlock, foregroundColor_gray);
                else 
                    fillBlock(g2d, previousXBlock, yBlock, foregroundColor);
                
                
                for (int i = yBlock + 1; i < yGridBlocks; i++)
                {
                    if (grayscale)
                        fillBlock(g2d, previousXBlock, i, fillBarColor_gray);
                    else
                        fillBlock(g2d, previousXBlock, i, fillBarColor);
                }
            }
            
            
        }
    }
    
    private void drawDataIgnoreTime(Graphics2D g2d)
    {
        if (model == null || model.getSize() == 0)
        {        
            return;
        }
        
        
        
        if (grayscale)
        {
            g2d.setColor(foregroundColor_gray);
        }
        else
        {
            g2d.setColor(foregroundColor);
        }
                        
        // Starts one past the last column and is decremented before use, so the newest value fills
        // column xGridBlocks - 1.
        int xBlock = xGridBlocks;
        
        double yDiff = maxValue - minValue;
        
        //Fill columns from the right, one per value
        for (int index = model.getSize()-1; index >= Math.max(0, model.getSize()-xGridBlocks); index--)
        {
            // At most xGridBlocks values are drawn; with 5 values and 30 columns they fill columns
            // 29 down to 25 and the rest stay empty.
            double value = model.getValue(index);
            
            xBlock--;
            
            double diff = value - minValue;
            double percentageY = diff / yDiff;
            double blockPercentage = 1.0 / yGridBlocks;
            int yBlock = yGridBlocks - (int) (percentageY / blockPercentage) - 1;
            
            // A value at or above maxValue gives -1; it is drawn in the top row. A value a whole
            // row or more below minValue gives yGridBlocks or more; it is drawn in the bottom row.
            if (yBlock < 0)
                yBlock = 0;
            else if (yBlock >= yGridBlocks)
                yBlock = yGridBlocks - 1;
            
            // In gradient mode each cell takes its own row's color, so taller bars show more of
            // the gradient; otherwise the top cell uses the foreground color and the cells below
            // it the fill color.
            if (gradientColors)
            {
                fillBlock(g2d, xBlock, yBlock, gradientColorList[yBlock]);
                for (int i = yBlock + 1; i < yGridBlocks; i++)
                {
                    fillBlock(g2d, xBlock, i, gradientColorList[i]);
                }
            }
            else
            {
                if (grayscale)
                    fillBlock(g2d, xBlock, yBlock, foregroundColor_gray);
                else 
                    fillBlock(g2d, xBlock, yBlock, foregroundColor);
                
                
                for (int i = yBlock + 1; i < yGridBlocks; i++)
                {
                    if (grayscale)
                        fillBlock(g2d, xBlock, i, fillBarColor_gray);
                    else
                        fillBlock(g2d, xBlock, i, fillBarColor);
                }
            }             
        }
    }
    
    
    
    /**
     * Step 0 returns the second argument and step total - 1 the first; between them each channel
     * moves from the second toward the first by step/total, so step 5 of 10 is the midpoint. With
     * the caller's arguments the top row gets gradientEnd and the bottom row gradientStart.
     */
    private Color getGradientStepColor(Color endColor, Color startColor, int step, int total)
    {
        if (step == 0)
            return startColor;
        if (step == total - 1)
            return endColor;
        
        int redDiff = endColor.getRed() - startColor.getRed();
        int greenDiff = endColor.getGreen() - startColor.getGreen();
        int blueDiff = endColor.getBlue() - startColor.getBlue();
        
        // Interior steps never reach 1: step 8 of 10 gives 0.8, and the last step jumps to the
        // full first color.
        double perc = ((double) step) / total;
        return new Color((int) (startColor.getRed() + redDiff*perc), 
                         (int) (startColor.getGreen() + greenDiff*perc), 
                         (int) (startColor.getBlue() + blueDiff*perc));
        
    }
    
    /**
     * Converts a cell to pixels: cell (2, 3) with steps 6 and 20 and margins 10 and 0 starts at
     * (23, 61). With grid lines the rectangle is one pixel smaller each way, so the line on its
     * left and top stays visible.
     */
    public void fillBlock(Graphics2D g2d, int blockX, int blockY, Color fillColor)
    {
        g2d.setColor(fillColor);
        int x=blockX * xPixelsStep;
        int y=blockY * yPixelsStep;
        if (showGridLines)
            g2d.fillRect(x+1+xBuffer,y+1+yBuffer, xPixelsStep-1, yPixelsStep-1);
        else 
            g2d.fillRect(x+1+xBuffer,y+1+yBuffer, xPixelsStep, yPixelsStep);
    }
    
    /**
     * Relies on the step, margin and size fields that paintComponent sets just before calling it.
     * Inner lines start at the second column and row; the border rectangle is drawn last.
     */
    private void drawGrids(Graphics2D g2d)
    {
        
        g2d.setColor(gridLinesColor);
        
        for (int i = 1; i < xGridBlocks; i++)
        {
            g2d.drawLine(i * xPixelsStep+xBuffer, yBuffer, i * xPixelsStep+xBuffer, height -1 - yBuffer);
        }
            
        
        for (int i = 1; i < yGridBlocks; i++)
        {
            g2d.drawLine(xBuffer, i * yPixelsStep+yBuffer, width-xBuffer-1, i * yPixelsStep+yBuffer);
        }
            
        
        g2d.drawRect(xBuffer, yBuffer, getWidth()-1 - 2*xBuffer, getHeight()-1 - 2*yBuffer);
    }
    
    /**
     * Only clears the cache; nothing is redrawn until the caller repaints.
     */
    public void setGrayScale(boolean grayScale)
    {
        grayscale = grayScale;
        gradientColorList = null;
    }
    
    /**
     * The model is kept by reference, so values added to it later show at the next repaint.
     */
    public void setData(TimeValueModel model)
    {
        this.model = model;
    }

    /**
     * Demo: with time ignored, the values 3, 30, 100 and 10 fill columns 26 to 29; 100 gives row
     * -1, which is clamped to 0, so its bar fills the whole column.
     */
    public static void main(String[] args) throws InterruptedException
    {
        JFrame frame = new JFrame();
        
        SimpleBarGraph sbg = new SimpleBarGraph();
        
        TimeValueModel model = new TimeValueModel(100);
        sbg.setData(model);
        
        
        frame.getContentPane().add(sbg);
        
        sbg.gridLinesColor = Color.gray.brighter();
        
        
        model.addData(System.currentTimeMillis() - 3000, 3);
        Thread.sleep(1000);
        model.addData(System.currentTimeMillis() - 2000, 30);
        Thread.sleep(1000);
        model.addData(System.currentTimeMillis() - 1000, 100);
        Thread.sleep(1000);
        model.addData(System.currentTimeMillis(), 10);
        
        
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(200,200);
        frame.setVisible(true);
        
        sbg.repaint();
    }

    public String getNoDataString()
    {
        return noDataString;
    }

    /**
     * A null text makes the panel show "N/A" when there is no data.
     */
    public void setNoDataString(String noDataString)
    {
        this.noDataString = noDataString;
    }
}
