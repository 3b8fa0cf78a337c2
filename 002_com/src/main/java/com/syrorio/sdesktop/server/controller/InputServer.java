package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.shelp.util.OS;
import com.syrorio.utils.message.Message;

import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Input channel (0) of the customer's side: plays the technician's keys and mouse on this
 * machine with java.awt.Robot. Input comes in INPUT_BATCH messages; an INPUT_SYNC is answered
 * with the same number once the input before it has been played.
 */
public class InputServer extends ChannelServer implements MSG
{
	ServerUserInterface gui;
	String connected_host;
	int connected_port;
	ScreenServer screenserver;
	Robot robot = null;
	boolean allowWiggle = false;

	public InputServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out, String connected_host, int connected_port)
	{
		super(instance, controller, in, out);
		this.gui = gui;
		this.connected_host = connected_host;
		this.connected_port = connected_port;
	}

	public void run()
	{
		try
		{
			robot = new Robot();
		}
		catch (Exception e)
		{
			instance.log("[InputServer] no input possible on this display: " + e);
		}

		try
		{
			while (!dead)
			{
				Message m = in.read();
				if (m.getType() == INPUT_BATCH)
				{
					for (int i = 0; i < m.length(); i++)
					{
						play((Message) m.get(i));
					}
				}
				else
				{
					play(m);
				}
			}
		}
		catch (Exception e)
		{
			if (!dead)
			{
				instance.log("[InputServer] channel closed: " + e);
			}
		}
		die();
		instance.died();
	}

	void play(Message m) throws IOException
	{
		int type = m.getType();
		if (CentralDebugging.SHOW_KEY_INPUT_CODES)
		{
			System.out.println("[InputServer] " + m);
		}
		if (type == INPUT_SYNC)
		{
			Message reply = new Message(INPUT_SYNC);
			reply.append(m.get(0));
			out.write(reply);
			return;
		}
		if (type == RUN_PROGRAM)
		{
			runProgram((String) m.get(0), (String) m.get(1));
			return;
		}
		if (type == DUPLICATE_BACK_CONNECTION)
		{
			controller.requestDuplicateConnection();
			return;
		}
		if (type == ALLOW_WIGGLE)
		{
			allowWiggle = ((Boolean) m.get(0)).booleanValue();
			return;
		}
		if (robot == null)
		{
			return;
		}
		if (screenserver != null)
		{
			screenserver.inputHappened();
		}
		try
		{
			if (type == KEY_DOWN)
			{
				robot.keyPress(intAt(m, 0));
			}
			else if (type == KEY_UP)
			{
				robot.keyRelease(intAt(m, 0));
			}
			else if (type == KEY_CHARACTER)
			{
				typeText((String) m.get(0));
			}
			else if (type == LOCKING_KEY)
			{
				setLockingKey(intAt(m, 0), intAt(m, 1) == 1);
			}
			else if (type == MOUSE_MOVE)
			{
				Point p = screenserver == null ? new Point(intAt(m, 0), intAt(m, 1)) : screenserver.translate(intAt(m, 0), intAt(m, 1));
				robot.mouseMove(p.x, p.y);
			}
			else if (type == MOUSE_DOWN)
			{
				robot.mousePress(intAt(m, 0));
			}
			else if (type == MOUSE_UP)
			{
				robot.mouseRelease(intAt(m, 0));
			}
			else if (type == MOUSE_WHEEL)
			{
				robot.mouseWheel(intAt(m, 0));
			}
			else
			{
				instance.log("[InputServer] ignored input " + m);
			}
		}
		catch (IllegalArgumentException e)
		{
			// a key or button this machine does not have
			instance.log("[InputServer] cannot play " + m + ": " + e.getMessage());
		}
	}

	static int intAt(Message m, int i)
	{
		return ((Integer) m.get(i)).intValue();
	}

	void typeText(String s)
	{
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			int code = KeyEvent.getExtendedKeyCodeForChar(c);
			if (code == KeyEvent.VK_UNDEFINED)
			{
				instance.log("[InputServer] no key for character " + (int) c);
				continue;
			}
			boolean shift = Character.isUpperCase(c);
			if (shift)
			{
				robot.keyPress(KeyEvent.VK_SHIFT);
			}
			robot.keyPress(code);
			robot.keyRelease(code);
			if (shift)
			{
				robot.keyRelease(KeyEvent.VK_SHIFT);
			}
		}
	}

	void setLockingKey(int code, boolean on)
	{
		try
		{
			if (Toolkit.getDefaultToolkit().getLockingKeyState(code) == on)
			{
				return;
			}
		}
		catch (UnsupportedOperationException e)
		{
			// state unknown here: toggle as asked
		}
		robot.keyPress(code);
		robot.keyRelease(code);
	}

	void runProgram(String program, String working_dir)
	{
		try
		{
			instance.log("[InputServer] running " + program + " in " + working_dir);
			ProcessBuilder pb = OS.isWindows() ? new ProcessBuilder("cmd.exe", "/c", program) : new ProcessBuilder("sh", "-c", program);
			pb.directory(new File(working_dir));
			pb.redirectErrorStream(true);
			pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
			pb.start();
		}
		catch (Exception e)
		{
			instance.log("[InputServer] could not run " + program + ": " + e);
		}
	}

	public void setScreenServer(ScreenServer screenserver)
	{
		this.screenserver = screenserver;
	}

	/**
	 * Presses Ctrl-Alt-Del on this display.
	 */
	public void doCAD()
	{
		if (robot == null)
		{
			return;
		}
		robot.keyPress(KeyEvent.VK_CONTROL);
		robot.keyPress(KeyEvent.VK_ALT);
		robot.keyPress(KeyEvent.VK_DELETE);
		robot.keyRelease(KeyEvent.VK_DELETE);
		robot.keyRelease(KeyEvent.VK_ALT);
		robot.keyRelease(KeyEvent.VK_CONTROL);
	}

	/**
	 * Input is played in this process, with no separate mouse mover to stop.
	 */
	public void cleanUpMmove(boolean lastConnection)
	{
	}
}
