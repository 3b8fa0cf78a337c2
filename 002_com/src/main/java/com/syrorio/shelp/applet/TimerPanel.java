package com.syrorio.shelp.applet;

import com.syrorio.nodelink.NodeLinkStatusListener;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * How long the session has run (h:mm:ss): it counts from the first time the link is up, keeps
 * counting while the link reconnects and stops when the link is finished.
 */
public class TimerPanel extends JPanel implements NodeLinkStatusListener, ActionListener
{
	JLabel label = new JLabel("0:00:00");
	Timer ticker = new Timer(1000, this);
	long started = 0;
	long stopped = 0;

	public TimerPanel(String description)
	{
		setLayout(new BorderLayout());
		add(label, BorderLayout.CENTER);
		setToolTipText(description);
		label.setToolTipText(description);
	}

	public synchronized void linkOK()
	{
		if (started == 0)
		{
			started = System.currentTimeMillis();
			ticker.start();
		}
	}

	public void linkDown(Throwable reason)
	{
	}

	public synchronized void linkDead(String msg)
	{
		if (started != 0 && stopped == 0)
		{
			stopped = System.currentTimeMillis();
		}
		ticker.stop();
		actionPerformed(null);
	}

	public synchronized long getElapsedSeconds()
	{
		if (started == 0)
		{
			return 0;
		}
		return ((stopped == 0 ? System.currentTimeMillis() : stopped) - started) / 1000;
	}

	public void actionPerformed(ActionEvent e)
	{
		long s = getElapsedSeconds();
		StringBuffer sb = new StringBuffer();
		sb.append(s / 3600).append(':');
		sb.append((s / 60) % 60 < 10 ? "0" : "").append((s / 60) % 60).append(':');
		sb.append(s % 60 < 10 ? "0" : "").append(s % 60);
		label.setText(sb.toString());
	}
}
