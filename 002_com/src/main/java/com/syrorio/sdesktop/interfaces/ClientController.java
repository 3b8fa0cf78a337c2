package com.syrorio.sdesktop.interfaces;

import com.syrorio.sdesktop.client.controller.CommandResponseListener;
import com.syrorio.sdesktop.util.FileEntry;
import com.syrorio.sgateway.SimpleGatewayConfig;
import com.syrorio.utils.message.Message;

/**
 * What the technician's session controller offers its window and dialogs.
 */
public interface ClientController
{
	public void closeConnection();

	// screen
	public int getFiltering();

	public void setFiltering(int fil);

	public int getColourDepth();

	public void setColourDepth(int depth);

	public boolean isColour();

	public void setColour(boolean col);

	public void setCompression(int comp);

	public void setUpdateDelay(long delay);

	public int getUpdateDelay();

	public void setScaling(int scal);

	public void setContinuousRequestScreen(boolean b);

	public void optimizeConnection();

	public void requestScreen();

	public void requestScreenResend();

	public void notifyGrabRectangleHasChanged();

	// input
	public void sendKeyCharacter(char character, int mod, int id);

	public void sendKeyDown(int code, int mod, int id);

	public void sendKeyUp(int code, int mod, int id);

	public void sendMouseWheel(int clicksRotation);

	public void sendMouseDown(int x, int y, int buttons, int nativebutton);

	public void sendMouseUp(int x, int y, int buttons, int nativebutton);

	public void sendMouseMove(int x, int y);

	public void setCurrentMouseLocation(int x, int y);

	public void runProgram(String program, String working_dir);

	public void requestDuplicateBackConnection();

	// clipboard
	public boolean sendClipboard();

	public void fetchClipboard();

	// chat and whiteboard
	public void sendMessage(String message);

	public void sendWhiteboard();

	// file transfer
	public int addGetThenClipRequest(int ID, String localdir, String remotedir, String remotefile, String[] clipfiles);

	public int addGetRequest(int ID, String localdir, String remotedir, String remotefile);

	public int addPutRequest(int ID, String localdir, String remotedir, String localfile);

	public int addPutThenPasteRequest(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles);

	public int addPutThenClipRequest(int ID, String localdir, String remotedir, String localfile, String[] clipboardfiles);

	public String getRemoteTempDir();

	public String[] getRemoteVolumes();

	public String getRemoteSeparator();

	public FileEntry[] getRemoteDir(String path);

	// remote commands
	public void requestSimpleGatewayInstallation(SimpleGatewayConfig config);

	public void requestSimpleGatewayUninstallation();

	public void sendElevateMouseMove();

	public void sendElevateMouseMove(String username, String password);

	public void setBackgroundImageState(boolean enabled);

	public void setAeroEffectsState(boolean enabled);

	public void setUseHardwareAcceleration(boolean useIt);

	public void sendRemoteReboot(boolean safeModeIfPossible);

	public void sendControlAltDelete();

	public void doAsyncRemoteCommand(CommandResponseListener listener, Message m);
}
