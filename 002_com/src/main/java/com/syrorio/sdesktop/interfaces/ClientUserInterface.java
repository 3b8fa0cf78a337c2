package com.syrorio.sdesktop.interfaces;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

/**
 * What the technician's session window offers the controller and its channel controllers.
 */
public interface ClientUserInterface
{
	/**
	 * @param status a short line for the status bar
	 * @param details a longer explanation, or null to keep the last one
	 */
	public void setStatus(String status, String details);

	public void setProgressMax(int max);

	public void setProgress(int progress);

	/**
	 * Asks the technician for the customer machine's password; null when cancelled.
	 */
	public String requestMachinePassword();

	/**
	 * Evaluation mode: counts eval_uses steps of eval_wait ms before the session may go on.
	 */
	public void doLicenseWait(int eval_uses, int eval_wait);

	/**
	 * The channels are open.
	 */
	public void connected();

	public void setConnected(boolean connected, String ip);

	/**
	 * The part of the remote screen the technician is looking at, in remote (scaled) pixels.
	 */
	public Rectangle getGrabRectangle();

	public JFrame getParentFrame();

	/**
	 * The technician's whiteboard drawing, sent as it stands.
	 */
	public BufferedImage getWhiteboard();

	/**
	 * The customer's whiteboard arrived.
	 */
	public void setRemoteWhiteboard(BufferedImage img);

	/**
	 * The remote screen (in scaled pixels) is w by h.
	 */
	public void setRemoteScreenSize(int w, int h);

	/**
	 * Paints a block of the remote screen: w*h ARGB pixels, row-major, at x,y in scaled pixels.
	 */
	public void paintRemoteScreen(int x, int y, int w, int h, int[] pixels);

	/**
	 * Shows a chat line from the customer (or from the technician, echoed).
	 */
	public void addChatMessage(String from, String text);

	/**
	 * The customer's side has no remote desktop (screen, input, commands).
	 */
	public void disableDesktop();

	/**
	 * The customer's side has no chat.
	 */
	public void disableChat();

	/**
	 * The customer ended the session: it is not to be connected again.
	 */
	public default void disableReconnect()
	{
	}

	/**
	 * A file transfer moved on: done of total bytes.
	 */
	public void setTransferProgress(int ID, long done, long total);

	/**
	 * A file transfer ended; message explains a failure and is null on success.
	 */
	public void transferFinished(int ID, boolean ok, String message);
}
