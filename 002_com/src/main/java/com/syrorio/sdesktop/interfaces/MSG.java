package com.syrorio.sdesktop.interfaces;

/**
 * Message types of the session channels: (channel << 16) | sub, plus the special high types of the
 * command channel. Both ends use these names.
 */
public interface MSG
{
	// channel 0: input, always sent inside an INPUT_BATCH
	public static final int KEY_DOWN = 0x10001;
	public static final int KEY_UP = 0x10002;
	public static final int LOCKING_KEY = 0x10003;
	public static final int RUN_PROGRAM = 0x10007;
	public static final int ALLOW_WIGGLE = 0x10008;
	public static final int DUPLICATE_BACK_CONNECTION = 0x10009;
	public static final int INPUT_BATCH = 0x10012;
	public static final int KEY_CHARACTER = 0x10013;
	public static final int INPUT_SYNC = 0x1CCCC;
	public static final int MOUSE_MOVE = 0x20001;
	public static final int MOUSE_DOWN = 0x20002;
	public static final int MOUSE_UP = 0x20003;
	public static final int MOUSE_WHEEL = 0x20004;
	// input channel notice from a customer without remote desktop
	public static final int INPUT_DISABLED = 0x1BBBB;

	// channel 1: screen
	public static final int SCREEN_REQUEST = 0x30001;
	// customer to technician: the grabbed area's size, its changed chunks, the end of a pass
	public static final int SCREEN_SIZE = 0x30002;
	public static final int SCREEN_CHUNK = 0x30003;
	public static final int SCREEN_PASS_END = 0x30004;
	public static final int SCREEN_FLUSH = 0x30007;
	public static final int SCREEN_CONTINUOUS = 0x30010;
	public static final int SCREEN_RESEND = 0x30013;

	// channel 2: clipboard
	// CLIPBOARD_SAVE_REMOTE: technician asks (local dir), customer answers (dir, text or null, file paths...)
	public static final int CLIPBOARD_SAVE_REMOTE = 0x40001;
	// text [, Boolean paste]
	public static final int CLIPBOARD_TEXT = 0x40002;
	public static final int CLIPBOARD_FETCH = 0x40003;
	// customer to technician: the paths of the files on its clipboard
	public static final int CLIPBOARD_FILES = 0x40004;

	// channel 3: chat
	// text; from customer to technician also the sender's name
	public static final int CHAT_TEXT = 0x50001;
	public static final int CHAT_DISABLED = 0x50003;

	// channel 4: whiteboard
	// width, height, the ARGB ints row-major in a DEFLATEer archive
	public static final int WHITEBOARD = 0x60001;

	// channel 5: file browser. A request carries its Integer id first; the answer has the request's
	// type, the id, Boolean ok, then the results, or an error text when not ok.
	public static final int FTP_LIST = 0x70001;
	public static final int FTP_VOLUMES = 0x70002;
	public static final int FTP_SEPARATOR = 0x70003;
	public static final int FTP_TEMP_DIR = 0x70004;
	public static final int FTP_CLIPBOARD_FILES = 0x70005;
	public static final int FTP_NEW_FOLDER = 0x70006;
	public static final int FTP_RENAME = 0x70007;
	public static final int FTP_DELETE = 0x70008;

	// channels 6 to 9: transfers, one at a time per channel, id first. FTP_PUT (id, remote dir,
	// Boolean paste, clipboard paths...) is answered like a browser request; then FTP_PUT_FILE
	// (id, relative path, Boolean folder) and FTP_DATA (id, bytes) for each entry, and FTP_PUT_END
	// (id, Boolean cancelled), answered again. FTP_GET (id, remote dir, name) gets FTP_GET_START
	// (id, Long total), FTP_GET_FILE and FTP_DATA for each entry, and ends with the answer FTP_GET.
	public static final int FTP_PUT = 0x80001;
	public static final int FTP_PUT_FILE = 0x80002;
	public static final int FTP_DATA = 0x80003;
	public static final int FTP_PUT_END = 0x80004;
	public static final int FTP_GET = 0x80005;
	public static final int FTP_GET_START = 0x80006;
	public static final int FTP_GET_FILE = 0x80007;
	public static final int FTP_GET_CANCEL = 0x80008;

	// channel 10: asynchronous commands; a reply has the request's type, or one of the next two
	public static final int CMD_ERROR = 0xEEEE0000;
	public static final int CMD_NEEDS_CREDENTIALS = 0xE6E60000;
	public static final int CMD_DISABLED = 0x18888;
	public static final int CMD_SG_INSTALL = 0x10010;
	public static final int CMD_SG_UNINSTALL = 0x10011;
	public static final int CMD_ELEVATE_MOUSE_MOVER = 0x10015;
	public static final int CMD_ELEVATION = 0x10016;
	public static final int CMD_FETCH_LOGS = 0xC0C00015;
	public static final int CMD_BACKGROUND_IMAGE = 0xC0C00017;
	public static final int CMD_AERO = 0xC0C00018;
	public static final int CMD_HW_ACCEL_STATE = 0xC0C00019;
	public static final int CMD_USE_HW_ACCEL = 0xC0C00020;
	public static final int CMD_REBOOT = 0xC0C00021;
	public static final int CMD_CTRL_ALT_DEL = 0xC0C00024;
	// customer to technician: the customer ended the session, do not connect again
	public static final int CMD_STOP_RECONNECTS = 0x10017;

	// channel 11: port redirection. Either side listens on a loopback port and relays each
	// connection it accepts; a connection id is even when the technician's side opened it, odd
	// when the customer's side did.
	// technician to customer: UID, local port on the customer's machine, host, port
	public static final int PORT_LISTEN = 0xB0001;
	// technician to customer: UID
	public static final int PORT_UNLISTEN = 0xB0002;
	// UID, host, port, connection id: connect to host:port (the technician's side connects only
	// to the target it set for UID)
	public static final int PORT_OPEN = 0xB0003;
	// connection id, bytes
	public static final int PORT_DATA = 0xB0004;
	// connection id: no more bytes this way
	public static final int PORT_CLOSE = 0xB0005;
	// connection id: the connection failed or was dropped
	public static final int PORT_RESET = 0xB0006;
	// customer to technician: UID, reason a redirection failed
	public static final int PORT_ERROR = 0xB0007;
}
