package com.syrorio.nodelink.ui;

import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A software-only uncertainty indicator that indicates how certain or uncertain 
 * we are of the state of a distributed network object.
 * <p>
 * Green indicates that we've contacted the remote server and have seen a reply to
 * the protocol we're using.
 * <p>
 * Yellow indicates that we haven't received a reply, and we're waiting to
 * receive a reply.
 * <p>
 * These colors are intended to provide feedback to the end user so that they
 * can understand that they issued a command, and that the system is going to try 
 * to run that command as soon as it has achieved successful contact with the
 * remote server.
 */
public class NodeLinkStatusPanel extends JPanel implements NodeLinkStatusListener, Runnable
	{
	boolean square = true;	
	public boolean dead = false;
	public boolean ok = false;
	public boolean established = false;
	Object LOCK = new Object();
	/**
	 * Flipped every 750 ms by run(); it only matters while established and not ok, where it
	 * alternates between two yellows.
	 */
	boolean state = true;  // toggle state to give a bit of visual interest
	
	ResourceBundle lang;
	
	public Dimension getMinimumSize()
		{
		return new Dimension(4,4);
		}
	
	/**
	 * Default constructor.
	 */
	public NodeLinkStatusPanel()
		{
		// Square by default.
		this(true);
		}
	
	public NodeLinkStatusPanel(ResourceBundle bundle)
		{
		this(true, bundle);
		}
	
	/**
	 * @param square The indicator should be a square.
	 */
	public NodeLinkStatusPanel(boolean square)
		{
		this.square = square;
		
		setToolTipText("");
	
		// Each panel runs its own daemon thread, which ends once dead is set.
		Thread t = new Thread(this);
		t.setName("NodeLinkStatusPanel");
		t.setDaemon(true);
		t.start();
		}

	/**
	 * @param square The indicator should be a square.
	 */
	public NodeLinkStatusPanel(boolean square, ResourceBundle bundle)
		{
		// The thread is already running when lang is set; until then tooltips use the built-in
		// English text.
		this(square);
		this.lang = bundle;
		}
	
	public void linkDown(Throwable reason)
		{
		if( dead ) return;
		
		try {
			ok = false;
			if( lang == null )
				setToolTipText("Network link broken, trying to reconnect");
			else
				setToolTipText(lang.getString("NLNK_RECONNECTING"));
			
			repaint();
			}
		catch(Throwable e ) {}
		}
	
	public void linkOK()
		{
		// Repeated linkOK calls do nothing, and nothing after linkDead can clear dead.
		if( ok ) return;
		if( dead ) return;
		
		try {
			established = true;
			ok = true;
			dead = false;
			if( lang == null )
				setToolTipText("Connected OK");
			else
				setToolTipText(lang.getString("NLNK_CONNECTED"));
			
			repaint();
			}
		catch(Throwable e ) {}
		}
	
	public void linkDead(String msg)
		{
		try {
			ok = false;
			dead = true;
			// A null message is shown the same as an empty one.
			if( msg == null ) msg = "";
			
			if( msg.length() > 0 )
				if( lang == null )
					setToolTipText("Connection finished, "+msg);
				else
					setToolTipText(lang.getString("NLNK_FINISHED")+", "+msg);				
			else
				if( lang == null )
					setToolTipText("Connection finished");
				else
					setToolTipText(lang.getString("NLNK_FINISHED"));
				
			
			repaint();
			}
		catch(Throwable e ) {}
		}
		
	/**
	 * Dead is dark red. Not yet established draws in the background color, outline included, so
	 * nothing shows. OK is green; otherwise two yellows alternate.
	 */
	public void paint(Graphics graphics)
		{
		super.paint(graphics);
		
		Graphics2D g = (Graphics2D) graphics;				
		Color outline = new Color(0, 0, 0, 200);
		
		// fill in with the background
		g.setColor(getBackground());
		g.fill(g.getClip());
		
		// figure out what color to fill in with
		if( dead )
			g.setColor(new Color(90, 10, 10));
		else
			if( !established )
				{
				g.setColor(getBackground());
				outline = getBackground();
				}
			else
				if( ok )
					{
					g.setColor(new Color(70, 190, 70));
					}
				else
					if( state )
						{
						g.setColor(new Color(200, 140, 40));
						}
					else
						{
						g.setColor(new Color(235, 220, 30));
						}
		
		// fill rectangle or square in?
		Rectangle r = g.getClipBounds();
		if( square )
			{
			if( r.width > r.height )
				{
				// For a 20x10 clip: off = (20-10+1)/2 = 5, width becomes 10, and x becomes 5,
				// centring the square.
				int off = (r.width - r.height + 1) / 2;
				r.width = r.height;
				r.x = off;
				}
			else
				if( r.height > r.width )
					{
					int off = (r.height - r.width + 1) / 2;
					r.height = r.width;
					r.y = off;
					}
	
			// Shrinks by one pixel because draw(Rectangle) covers width+1 by height+1 pixels,
			// which keeps the outline inside the clip.
			r.width--;
			r.height--;
			}
		
		g.fill(r);
	
		if( square )
			{
			// draw the outline
			g.setColor(outline);
			g.draw(r);
			
			// draw a border
			g.setColor(new Color(0, 0, 0, 100));
			g.draw(new Rectangle(r.x+1, r.y+1, r.width-2, r.height-2));
	
			// draw a small top-left highlight
			g.setColor(new Color(255, 255, 255, 100));
			g.draw(new Rectangle(r.x+2, r.y+2, 1, 1));
			}
		else
			{
			// draw a border
			g.setColor(new Color(0, 0, 0, 100));
			g.draw(r);
	
			// draw a small top-left highlight
			g.setColor(new Color(255, 255, 255, 100));
			g.draw(new Rectangle(r.x+1, r.y+1, 1, 1));
			}		
		}

	// This thread causes the indicator to draw itself before waiting a while and then 
	// changing color, until the link is dead and the colour stays
	
	public void run()
		{
		InfiniteLoop il = new InfiniteLoop();
		
		while( !dead )
			{
			il.LOOP();
			
			// change state
			try {
				synchronized(LOCK)
					{
					state = !state;
					}
				// Blink period; repaint follows each toggle.
				Thread.sleep(750);
				}
			catch(Exception e){}
			
			try {
				repaint();
				} catch(Exception e){}
			}
		} 
	}
