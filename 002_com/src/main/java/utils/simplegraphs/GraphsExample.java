/*
 * Demo that shows a bar graph in a small window and feeds it from a background thread. Once a
 * second the thread flips the graph between grayscale and color, appends one timestamped value to
 * the shown model and repaints; the values cycle 1, 11, ..., 91 and start again.
 */
package utils.simplegraphs;

import java.util.Random;

import javax.swing.JFrame;

public class GraphsExample
{
    static SimpleBarGraph graph;
    
    public static void main(String[] args)
    {
        JFrame frame = new JFrame();
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.setSize(240,101);
        
        graph = new SimpleBarGraph();
        
        frame.getContentPane().add(graph);
        
        frame.setVisible(true);
        
        new DummyDataThread().start();
    }
    
    static class DummyDataThread extends Thread
    {
        private Random random = new Random();
        private TimeValueModel model1 = new TimeValueModel(100);
        private TimeValueModel model2 = new TimeValueModel(100);
        private TimeValueModel model3 = new TimeValueModel(100);
        
        int count=0;
        
        public void run()
        {
            graph.setData(model1);
            
            
            boolean gray = false;
            
            while (true)
            {
                try
                {
                    Thread.sleep(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
                
                // setGrayScale discards the cached gradient, so the repaint below rebuilds it in
                // the new palette.
                graph.setGrayScale(!gray);
                gray = !gray;
                
                // count is used before its increment, then wrapped to 0..9, so val runs 1, 11,
                // ..., 91 and returns to 1.
                int val = (count++) * 10 + 1;
                count = count % 10;
                
                long time = System.currentTimeMillis();
                
                model1.addData(time, val);
                graph.repaint();
            }
        }
    }

}
