package com.syrorio.sdesktop.server.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syrorio.utils.LogicalArray;
import com.syrorio.utils.NonNativeLogicalArray;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Robot;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Runs under Xvfb: a window at 0,0 is grabbed, one area of it changes, and it is grabbed again. */
public class ScreenChunkGrabberTest
{
	static final Color GREY = new Color(90, 90, 90), RED = new Color(250, 0, 0);
	volatile boolean changed;

	/** Chunk "x,y" -> immediate flag, for the chunks of one pass; checks the previous pixels at 32,32. */
	class Recorder implements ScreenChunkProcessor
	{
		TreeMap<String, Boolean> chunks = new TreeMap<String, Boolean>();
		int ends;

		public void beginProcessingPixels(GrabSpec spec) { chunks.clear(); }

		public void processPixels(GrabSpec spec, NonNativeLogicalArray device, LogicalArray previous, int x, int y, boolean immediate)
		{
			chunks.put(x + "," + y, immediate);
			if (x == 64 && y == 64 && spec.fil == 51 && device.getXY(32, 32) == RED.getRGB())
				assertEquals(GREY.getRGB(), previous.getXY(32, 32));
		}

		public void endProcessingPixels(GrabSpec spec) { ends++; }
	}

	@Test
	public void handsOnExactlyTheChangedChunks() throws Exception
	{
		final JWindow[] w = new JWindow[1];
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new JWindow();
			w[0].setContentPane(new JPanel() {
				protected void paintComponent(Graphics g)
				{
					g.setColor(GREY);
					g.fillRect(0, 0, 250, 250);
					if (changed) {
						g.setColor(RED);
						g.fillRect(96, 96, 64, 64);
					}
				}
			});
			w[0].setBounds(0, 0, 250, 250);
			w[0].setVisible(true);
		});
		try {
			Robot robot = new Robot();
			robot.mouseMove(100, 100);
			waitFor(robot, GREY);
			ScreenChunkGrabber grabber = new ScreenChunkGrabber(() -> 0L);
			Recorder rec = new Recorder();
			GrabSpec spec = new GrabSpec(0, 0, 250, 250, 3, 51, 105, 256, 0L, null, false);

			grabber.processChanges(spec, rec);
			assertEquals("first grab sends all 4x4 chunks", 16, rec.chunks.size());
			grabber.processChanges(spec, rec);
			assertEquals("{}", rec.chunks.toString());

			changed = true;
			w[0].repaint();
			waitFor(robot, RED);
			grabber.processChanges(spec, rec);
			// 64 px chunks; the pointer at 100,100 is near the centres 96,96 and 160,96 only
			assertEquals("{128,128=false, 128,64=true, 64,128=false, 64,64=true}", rec.chunks.toString());
			grabber.processChanges(spec, rec);
			assertEquals("{}", rec.chunks.toString());

			grabber.processChanges(new GrabSpec(64, 64, 100, 100, 3, 51, 105, 256, 0L, null, false), rec);
			assertEquals("an area inside the stored one sends nothing", "{}", rec.chunks.toString());
			grabber.clearScreen();
			grabber.processChanges(new GrabSpec(64, 64, 100, 100, 3, 52, 105, 256, 0L, null, false), rec);
			assertEquals("32 px chunks after clearScreen", 16, rec.chunks.size());
			assertTrue(rec.chunks.containsKey("160,160"));
			assertEquals(6, rec.ends);
		} finally {
			w[0].dispose();
		}
	}

	static void waitFor(Robot robot, Color c) throws InterruptedException
	{
		for (int i = 0; i < 100 && !robot.getPixelColor(120, 120).equals(c); i++)
			Thread.sleep(50);
		assertEquals(c, robot.getPixelColor(120, 120));
	}
}
