package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.sdesktop.interfaces.MSG;
import com.syrorio.sdesktop.interfaces.ServerUserInterface;
import com.syrorio.shelp.util.CacheDirUtil;
import com.syrorio.shelp.util.FixedByteBuffer;
import com.syrorio.shelp.util.OS;
import com.syrorio.shelp.util.SimpleGateway;
import com.syrorio.shelp.util.SimpleGatewayInstaller;
import com.syrorio.shelp.util.SimpleServiceUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ProcessOutputUtil;
import com.syrorio.utils.ProcessPrinter;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.os.SystemInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Command channel (10) of the customer's side. Each request ends with the technician's
 * conversation name, which ends its reply too. A reply has the request's type, or CMD_ERROR
 * (message, stack trace), or CMD_NEEDS_CREDENTIALS (the request's content).
 */
public class AsyncServer extends ChannelServer implements MSG
{
	ServerUserInterface gui;
	boolean mmoveRequiredButFailed;

	/** This program's helpers and the Windows tools it runs: lib in the working directory. */
	String libsDir = new File("lib").getAbsolutePath();
	String cacheDir = null;

	/**
	 * Only where Windows asks for an administrator (Vista and later) must the technician give one
	 * before an elevated command; elsewhere the commands that need more rights ask for them
	 * themselves (the gateway installer asks for the sudo password) or fail.
	 */
	boolean elevated = !OS.isWindowsVistaOrAbove();
	String elevationUser = null;
	String elevationPass = null;

	public AsyncServer(SDesktopServerInstance instance, ServerUserInterface gui, SDesktopServerController controller, InputStream in, OutputStream out, boolean mmoveRequiredButFailed)
	{
		super(instance, controller, in, out);
		this.gui = gui;
		this.mmoveRequiredButFailed = mmoveRequiredButFailed;

		// keep this program's output from now on for the technician's debug information
		FixedByteBuffer.injectIntoStdout();
	}

	public void run()
	{
		try
		{
			while (!dead)
			{
				new CommandThread(this, in.read()).start();
			}
		}
		catch (Exception e)
		{}
	}

	/**
	 * Runs one command, so a long one (an installation) holds up no other.
	 */
	static class CommandThread extends Thread
	{
		AsyncServer server;
		Message m;

		CommandThread(AsyncServer server, Message m)
		{
			super("AsyncServer command");
			setDaemon(true);
			this.server = server;
			this.m = m;
		}

		public void run()
		{
			String conversation = null;
			if (m.length() > 0 && m.get(m.length() - 1) instanceof String)
			{
				conversation = (String) m.pop();
			}

			Message reply;
			try
			{
				reply = server.doCommand(m);
			}
			catch (Throwable t)
			{
				System.out.println("[AsyncServer] Command " + Integer.toHexString(m.getType()) + " failed: " + t);
				reply = new Message(CMD_ERROR);
				reply.append(t.getMessage() == null ? t.toString() : t.getMessage());
				reply.append(Debugger.getStackTrace(t));
			}

			if (conversation != null)
			{
				reply.append(conversation);
			}
			try
			{
				server.out.write(reply);
			}
			catch (IOException e)
			{}
		}
	}

	Message doCommand(Message m) throws Throwable
	{
		int type = m.getType();
		Message reply = new Message(type);

		if (type == CMD_ELEVATION)
		{
			return elevate(m);
		}
		else if (type == CMD_FETCH_LOGS)
		{
			reply.append(getLogText());
		}
		else if (type == CMD_BACKGROUND_IMAGE || type == CMD_AERO || type == CMD_HW_ACCEL_STATE)
		{
			// desktop effects of Windows this program does not switch: the reply says so
			reply.append(m.get(0));
			reply.append(Boolean.FALSE);
		}
		else if (type == CMD_USE_HW_ACCEL)
		{
			instance.setUseHardwareAcceleratedScreenGrab(((Boolean) m.get(0)).booleanValue());
			reply.append(m.get(0));
		}
		else if (type == CMD_REBOOT)
		{
			log("technician restarts this computer");
			reply.append(reboot(((Boolean) m.get(0)).booleanValue()));
		}
		else if (type == CMD_CTRL_ALT_DEL)
		{
			checkElevated();
			log("technician sends Ctrl-Alt-Del");
			reply.append(sendCtrlAltDel());
		}
		else if (type == CMD_SG_INSTALL)
		{
			checkElevated();
			log("technician installs the gateway service");
			reply.append(installGateway((byte[]) m.get(0)).toMessage());
		}
		else if (type == CMD_SG_UNINSTALL)
		{
			checkElevated();
			log("technician removes the gateway service");
			reply.append(uninstallGateway().toMessage());
		}
		else if (type == CMD_ELEVATE_MOUSE_MOVER)
		{
			ProcessOutputUtil.ProcessResult r = new ProcessOutputUtil.ProcessResult();
			if (mmoveRequiredButFailed)
			{
				r.result = 2;
				r.logErrors = "The program that moves the mouse with administrator rights could not be started on this computer";
			}
			else
			{
				r.result = 1;
				r.log = "Input is played by this program itself; there is no separate mouse mover to elevate";
			}
			reply.append(r.toMessage());
		}
		else
		{
			throw new IOException("Unknown command " + Integer.toHexString(type));
		}
		return reply;
	}

	/**
	 * The elevation wrapper: answers with its content when the content may run, after taking the
	 * administrator account (or the customer's consent) when one comes with it.
	 */
	Message elevate(Message m) throws Exception
	{
		Message content = (Message) m.get(0);

		if (m.length() >= 4)
		{
			boolean promptRemote = ((Boolean) m.get(1)).booleanValue();
			String user = promptRemote ? null : (String) m.get(2);
			String pass = promptRemote ? null : (String) m.get(3);

			if (OS.isWindows())
			{
				// the elevation tool asks the customer, or logs on with the account, and runs
				// a command that does nothing: its exit code says whether that was allowed
				String[] cmd = user == null
						? new String[] {libsDir + File.separator + "elev_win.exe", "--waitforreturncode", "cmd.exe", "/c", "exit", "0"}
						: new String[] {libsDir + File.separator + "elev_win.exe", "--waitforreturncode", "--runas", user, pass, "cmd.exe", "/c", "exit", "0"};
				try
				{
					run(cmd);
				}
				catch (IOException e)
				{
					throw new IOException("Administrator rights were refused: " + e.getMessage());
				}
			}
			elevationUser = user;
			elevationPass = pass;
			elevated = true;
			log("technician is given administrator rights" + (user == null ? "" : " as " + user));
		}

		Message reply = new Message(elevated ? CMD_ELEVATION : CMD_NEEDS_CREDENTIALS);
		reply.append(content);
		return reply;
	}

	void checkElevated() throws IOException
	{
		if (!elevated)
		{
			throw new IOException("This needs administrator rights");
		}
	}

	String getLogText()
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		PrintStream pout = new PrintStream(bout);
		pout.println(SystemInfo.getFullInfo());
		FixedByteBuffer.INSTANCE.writeContentsTo(pout);
		pout.flush();
		return bout.toString();
	}

	/**
	 * Restarts this computer now; on Windows optionally into safe mode (with networking), for the
	 * next start only.
	 */
	String reboot(boolean safeMode) throws Exception
	{
		if (OS.isWindows())
		{
			StringBuffer sb = new StringBuffer();
			if (safeMode)
			{
				sb.append(run(new String[] {"bcdedit", "/set", "{current}", "safeboot", "network"}));
				sb.append(run(new String[] {"reg", "add", "HKLM\\SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\RunOnce",
						"/v", "*NoSafeBoot", "/t", "REG_SZ", "/d", "bcdedit /deletevalue {current} safeboot", "/f"}));
			}
			sb.append(run(new String[] {"shutdown", "/r", "/t", "0"}));
			return sb.toString();
		}
		return run(new String[] {"shutdown", "-r", "now"});
	}

	/**
	 * Through a temporary service where this program has the Windows service tool beside it;
	 * elsewhere as keys.
	 */
	String sendCtrlAltDel() throws Exception
	{
		if (!new File(libsDir, "SimpleService.exe").exists())
		{
			instance.doCAD();
			return "Ctrl-Alt-Del pressed";
		}

		SimpleServiceUtil util = elevationUser == null
				? new SimpleServiceUtil(new File(libsDir))
				: new SimpleServiceUtil(new File(libsDir), elevationUser, elevationPass);
		Process p = util.doCadViaService();
		if (p == null)
		{
			throw new IOException("Unable to start the Windows service tool in " + libsDir);
		}
		return output(p, "SimpleService.exe");
	}

	ProcessOutputUtil.ProcessResult installGateway(byte[] config) throws Throwable
	{
		if (cacheDir == null)
		{
			cacheDir = CacheDirUtil.getCacheDir();
		}
		File log = File.createTempFile("sginstall", ".log");
		try
		{
			SimpleGatewayInstaller.startSGInstallation(SimpleGatewayInstaller.getInstallMessage(config, cacheDir, libsDir,
					log.getAbsolutePath(), SimpleDesktop.DEFLANG_SRC));
			return ProcessOutputUtil.ProcessResult.fromLogFile(log);
		}
		finally
		{
			log.delete();
		}
	}

	ProcessOutputUtil.ProcessResult uninstallGateway() throws Exception
	{
		File log = File.createTempFile("sguninstall", ".log");
		try
		{
			ProcessOutputUtil outputUtil = new ProcessOutputUtil(log);
			try
			{
				SimpleGateway.uninstall(SimpleGateway.getInstallLocation(), outputUtil);
				outputUtil.writeResult(1);
			}
			catch (Exception e)
			{
				outputUtil.writeResult(2);
				outputUtil.logError(e.getMessage());
				outputUtil.logStackTrace(e);
			}
			finally
			{
				outputUtil.close();
			}
			return ProcessOutputUtil.ProcessResult.fromLogFile(log);
		}
		finally
		{
			log.delete();
		}
	}

	/**
	 * Runs a command to its end; returns what it printed, or throws with that when it failed.
	 */
	static String run(String[] cmd) throws Exception
	{
		return output(Runtime.getRuntime().exec(cmd), cmd[0]);
	}

	static String output(Process p, String name) throws Exception
	{
		p.getOutputStream().close();
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		new ProcessPrinter(p, bout, bout).join();
		String text = bout.toString().trim();
		if (p.waitFor() != 0)
		{
			throw new IOException(name + " failed: " + text);
		}
		return text;
	}

	void log(String message)
	{
		System.out.println("[AsyncServer] " + message);
		try
		{
			gui.printToConnectionLog(instance, System.currentTimeMillis(), message);
		}
		catch (Exception e)
		{}
	}

	/**
	 * Puts back what the session's commands changed on this machine: the administrator rights
	 * the technician was given end with the session.
	 * @param lastConnection true when no other technician is connected
	 */
	public void restoreSettings(boolean lastConnection)
	{
		elevated = !OS.isWindowsVistaOrAbove();
		elevationUser = null;
		elevationPass = null;
	}

	/**
	 * Tells the technician's side that the customer ended the session, so it does not connect
	 * again.
	 */
	public void stopTechnicianReconnects()
	{
		try
		{
			out.write(new Message(CMD_STOP_RECONNECTS));
		}
		catch (IOException e)
		{}
	}
}
