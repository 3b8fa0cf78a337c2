package com.syrorio.nodelink.ui;

import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** 
 * A software-only uncertainty indicator that indicates in two different ways
 * (color, and text) how certain or uncertain we are of the state of a 
 * distributed network object.
 * <p>
 * Green indicates that we've contacted the remote server and have seen a reply to
 * the protocol we're using.
 * <p>
 * Yellow indicates that we haven't received a reply, and we're waiting to
 * receive a reply.
 * <p>
 * These colors, along with the text provide feedback to the end user so that they
 * can understand that they issued a command, and that the system is going to try 
 * to run that command as soon as it has achieved successful contact with the
 * remote server.
 */
public class NodeLinkStatusLabel extends JPanel implements NodeLinkStatusListener
	{
	protected NodeLinkStatusPanel panel;
	protected JLabel label = new JLabel();
	protected boolean dead = false;
	
	/**
	 * Default constructor.
	 */
	public NodeLinkStatusLabel()
		{	
		panel = new NodeLinkStatusPanel();
		setLayout(new BorderLayout());
		add("West", panel);
		add("Center", label);
		label.setText("");
		}

	
	/**
	 * The bundle goes to the panel, which looks up the NLNK_ keys for its tooltip text.
	 */
	public NodeLinkStatusLabel(ResourceBundle bundle)
		{	
		panel = new NodeLinkStatusPanel(bundle);
		setLayout(new BorderLayout());
		add("West", panel);
		add("Center", label);
		label.setText("");
		}

	
	/**
	 * The label mirrors the panel's tooltip in parentheses; any failure is ignored.
	 */
	protected void update()
		{
		try {
			label.setText("  ("+panel.getToolTipText()+")");
			repaint();
			}
		catch(Throwable e ) {}
		}
	
	public void linkDown(Throwable reason)
		{
		// After linkDead, later linkDown or linkOK calls are ignored, so the final message stays
		// shown.
		if( dead ) return;
		
		panel.linkDown(reason);
		update();
		}
	
	public void linkOK()
		{
		if( dead ) return;
		
		panel.linkOK();
		update();
		}
	
	/**
	 * Not guarded by dead, so a later linkDead replaces the message.
	 */
	public void linkDead(String msg)
		{
		dead = true;
		panel.linkDead(msg);
		update();
		}
}
