package utils.simplegraphs;

import static org.junit.Assert.assertArrayEquals;

import java.awt.Color;
import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Runs under Xvfb: the two graph mains open their windows and paint their bars. */
public class GraphsTest
{
	/** Filled cells of each of the graph's 30 columns, read from a paint of it. */
	static int[] columns(final SimpleBarGraph g) throws Exception
	{
		final BufferedImage img = new BufferedImage(g.getWidth(), g.getHeight(), BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> g.paint(img.getGraphics()));
		int xs = g.getWidth() / 30, ys = g.getHeight() / 10, xb = (g.getWidth() - 30 * xs) / 2, yb = (g.getHeight() - 10 * ys) / 2;
		int[] n = new int[30];
		for (int x = 0; x < 30; x++)
			for (int y = 0; y < 10; y++)
				if (img.getRGB(xb + x * xs + xs / 2, yb + y * ys + ys / 2) != Color.white.getRGB())
					n[x]++;
		return n;
	}

	static SimpleBarGraph shownGraph()
	{
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f instanceof JFrame && ((JFrame) f).getContentPane().getComponent(0) instanceof SimpleBarGraph)
				return (SimpleBarGraph) ((JFrame) f).getContentPane().getComponent(0);
		return null;
	}

	@Test
	public void barGraphMainShowsItsFourSamplesAtTheRight() throws Exception
	{
		SimpleBarGraph.main(new String[0]);
		SimpleBarGraph g = shownGraph();
		int[] want = new int[30];
		// 3, 30, 100 and 10 out of 100 on ten rows (30 lands in the third row: 0.3/0.1 rounds down to 2)
		want[26] = 1; want[27] = 3; want[28] = 10; want[29] = 2;
		assertArrayEquals(want, columns(g));
		SwingUtilities.getWindowAncestor(g).dispose();
	}

	@Test
	public void aValueBelowTheRangeIsDrawnInTheBottomRow() throws Exception
	{
		SimpleBarGraph g = new SimpleBarGraph();
		TimeValueModel model = new TimeValueModel(100);
		model.addData(System.currentTimeMillis() - 1000, 30);
		model.addData(System.currentTimeMillis(), -20);
		g.setData(model);
		g.setSize(300, 200);
		int[] want = new int[30];
		want[28] = 3; want[29] = 1;
		assertArrayEquals(want, columns(g));
	}

	@Test
	public void graphsExampleAddsARampValueEachSecond() throws Exception
	{
		GraphsExample.main(new String[0]);
		SimpleBarGraph g = GraphsExample.graph;
		int[] n = new int[30];
		// the second tick adds 11 (two rows) at the right, after 1 (one row)
		for (int i = 0; i < 50 && n[29] != 2; i++, Thread.sleep(100))
			n = columns(g);
		int[] want = new int[30];
		want[28] = 1; want[29] = 2;
		assertArrayEquals(want, n);
		SwingUtilities.getWindowAncestor(g).dispose();
	}
}
