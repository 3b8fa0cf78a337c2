package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientController;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * A drawing both sides share: the technician draws with the mouse, and each finished stroke
 * is sent; the customer's drawing replaces it when it comes.
 */
public class WhiteboardPanel extends JComponent
{
	ClientController controller;
	volatile BufferedImage image;
	int lastX, lastY;

	public WhiteboardPanel(ClientController controller)
	{
		this.controller = controller;
		clear(640, 480);
		MouseAdapter ma = new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				lastX = e.getX();
				lastY = e.getY();
			}

			public void mouseDragged(MouseEvent e)
			{
				Graphics2D g = image.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				g.setColor(Color.RED);
				g.setStroke(new BasicStroke(3));
				g.drawLine(lastX, lastY, e.getX(), e.getY());
				g.dispose();
				lastX = e.getX();
				lastY = e.getY();
				repaint();
			}

			public void mouseReleased(MouseEvent e)
			{
				sendLater();
			}
		};
		addMouseListener(ma);
		addMouseMotionListener(ma);
	}

	void sendLater()
	{
		new Thread("Whiteboard send")
		{
			public void run()
			{
				controller.sendWhiteboard();
			}
		}.start();
	}

	/**
	 * A blank board of the given size.
	 */
	public void clear(int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, w, h);
		g.dispose();
		image = img;
		revalidate();
		repaint();
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public void setImage(BufferedImage img)
	{
		image = img;
		revalidate();
		repaint();
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(image.getWidth(), image.getHeight());
	}

	protected void paintComponent(Graphics g)
	{
		g.drawImage(image, 0, 0, null);
	}
}
