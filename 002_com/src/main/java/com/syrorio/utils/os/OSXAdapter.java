package com.syrorio.utils.os;

import java.awt.Desktop;
import java.awt.Image;
import java.awt.Taskbar;

/**
 * The macOS dock and application calls, made through java.awt.Taskbar and java.awt.Desktop;
 * where the platform offers none (anything but macOS) they do nothing.
 */
public class OSXAdapter
{
	public static void setDockIcon(Image image)
	{
		if (Taskbar.isTaskbarSupported() && Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE))
			Taskbar.getTaskbar().setIconImage(image);
	}

	/** Brings the application in front of the others; allWindows raises all its windows, not only the last active one */
	public static void requestForeground(boolean allWindows)
	{
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.APP_REQUEST_FOREGROUND))
			Desktop.getDesktop().requestForeground(allWindows);
	}
}
