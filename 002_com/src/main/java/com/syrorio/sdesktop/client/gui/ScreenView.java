package com.syrorio.sdesktop.client.gui;

import com.syrorio.sdesktop.interfaces.ClientController;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

/**
 * The customer's screen, one pixel per pixel of what the customer's side sends (it scales), with
 * the technician's keys and mouse passed on while control is on.
 */
public class ScreenView extends JComponent implements KeyListener, MouseListener, MouseMotionListener, MouseWheelListener
{
	ClientController controller;
	volatile BufferedImage image = null;
	boolean controlEnabled = true;
	boolean textEcho = false;

	public ScreenView(ClientController controller)
	{
		this.controller = controller;
		setFocusable(true);
		setFocusTraversalKeysEnabled(false);
		setOpaque(true);
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
	}

	public synchronized void setRemoteSize(int w, int h)
	{
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		if (image != null)
		{
			img.getGraphics().drawImage(image, 0, 0, null);
		}
		image = img;
	}

	public synchronized void paintPixels(int x, int y, int w, int h, int[] pixels)
	{
		if (image == null || x + w > image.getWidth() || y + h > image.getHeight())
		{
			return;
		}
		image.setRGB(x, y, w, h, pixels, 0, w);
		repaint(x, y, w, h);
	}

	public BufferedImage getImage()
	{
		return image;
	}

	public Dimension getPreferredSize()
	{
		BufferedImage img = image;
		return img == null ? new Dimension(640, 480) : new Dimension(img.getWidth(), img.getHeight());
	}

	protected void paintComponent(Graphics g)
	{
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		BufferedImage img = image;
		if (img != null)
		{
			g.drawImage(img, 0, 0, null);
		}
	}

	/**
	 * With text echo a key that types a character goes as the character, not as its key code.
	 */
	boolean typesText(KeyEvent e)
	{
		char c = e.getKeyChar();
		return textEcho && c != KeyEvent.CHAR_UNDEFINED && !Character.isISOControl(c)
				&& (e.getModifiersEx() & (KeyEvent.CTRL_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.META_DOWN_MASK)) == 0;
	}

	public void keyPressed(KeyEvent e)
	{
		if (controlEnabled && !typesText(e))
		{
			controller.sendKeyDown(e.getKeyCode(), e.getModifiersEx(), e.getID());
		}
		e.consume();
	}

	public void keyReleased(KeyEvent e)
	{
		if (controlEnabled)
		{
			controller.sendKeyUp(e.getKeyCode(), e.getModifiersEx(), e.getID());
		}
		e.consume();
	}

	public void keyTyped(KeyEvent e)
	{
		if (controlEnabled && typesText(e))
		{
			controller.sendKeyCharacter(e.getKeyChar(), e.getModifiersEx(), e.getID());
		}
		e.consume();
	}

	public void mouseMoved(MouseEvent e)
	{
		if (controlEnabled)
		{
			controller.setCurrentMouseLocation(e.getX(), e.getY());
			controller.sendMouseMove(e.getX(), e.getY());
		}
	}

	public void mouseDragged(MouseEvent e)
	{
		mouseMoved(e);
	}

	public void mousePressed(MouseEvent e)
	{
		requestFocusInWindow();
		if (controlEnabled)
		{
			controller.setCurrentMouseLocation(e.getX(), e.getY());
			controller.sendMouseDown(e.getX(), e.getY(), e.getModifiers(), e.getButton());
		}
	}

	public void mouseReleased(MouseEvent e)
	{
		if (controlEnabled)
		{
			controller.setCurrentMouseLocation(e.getX(), e.getY());
			controller.sendMouseUp(e.getX(), e.getY(), e.getModifiers(), e.getButton());
		}
	}

	public void mouseWheelMoved(MouseWheelEvent e)
	{
		if (controlEnabled)
		{
			controller.sendMouseWheel(e.getWheelRotation());
		}
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}
}
