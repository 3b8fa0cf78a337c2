/*
 * Carries a reliable, ordered byte stream between two Nodes over four packet conversations: data,
 * keepalive, ack and resend. A client constructor sends a request on a group conversation, and the
 * server constructor answers with its link parameters and four fresh conversation keys, then waits
 * for the client's confirmation. startStreams then runs eight threads. PacketWriter cuts bytes
 * from bufout into packets tagged with their stream offset, limited by writeRestrictor, and keeps
 * them in history until acknowledged. PacketReader feeds in-order packets into bufin and queues
 * acks and resend requests, while the keepalive threads detect a dead or finished link and
 * channelDied tears everything down once. The counters written, acked and received, together with
 * history and the three locks, are shared by all the threads.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.BlockingByteInputStream;
import com.syrorio.nodelink.utils.BlockingObjectInputStream;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.ContinuousByteOutputStream;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class NodeLink implements TransportStatusListener, NodeOutOfBandListener {

	/**
	 * Read on every pass of KeepaliveWriter, so a change takes effect after the current sleep.
	 */
	public static int KEEPALIVE_WRITE_EVERY = 5000; // interval between keepalives in ms
	public final static boolean VERBOSE_PACKET_OVERHEAD = false;
	public final static boolean VERBOSE_ACKS = false;
	public final static boolean VERBOSE_CONVERSATION = false;
	public final static boolean VERBOSE_WRITE_RESTRICTOR_CHOKING = true;
	public static boolean VERBOSE_KEEPALIVE = false;
	public static boolean VERBOSE_BUFFERS = true;
	public static boolean VERBOSE_LATENCY = false;
	public static boolean VERBOSE_RESEND = false;
	public static boolean VERBOSE_UNACKED_HISTORY = false;
	public final static boolean VERBOSE_UITHREAD = false;
	public static boolean VERBOSE_SOCKETS = false; // verbose socketserver status

	// bytes of data NodeLink will send without receiving an ACK back
	// once this many bytes has been sent NodeLink will stop trying to 'Write'
	public static int DEFAULT_MAX_UNACKED_DATA = 300000;

	// maximum number of data that can be sent in one socket 'Write'
	public static int DEFAULT_MAX_DATA_PER_WRITE = 30000;

	// remote side will send an ACK if this many bytes are not ACKed
	public static int DEFAULT_MAX_DATA_BEFORE_ACK_SENT = 30000;

	// size of incoming and outgoing buffers in bytes
	public static int DEFAULT_BUFFER_SIZE = 30000;

	// timeout for establishing the connection
	public static int DEFAULT_INITIAL_TIMEOUT = 10000;

	// a link that stays down longer than this cannot be recovered
	public static int DEFAULT_RECONNECT_TIMEOUT = 180000; // 3 mins

	/**
	 * A zero initial timeout is passed through when waiting for the first request, but the server
	 * replaces it with DEFAULT_INITIAL_TIMEOUT for the reply and confirmation stages.
	 */
	public static int INFINITE_TIMEOUT = 0;

	/**
	 * Default group conversation key: clients send their handshake request on it and the server
	 * constructors listen on it.
	 */
	public static int NEW_CHANNEL_GROUP = -1000000000;

	/**
	 * Derives the ack threshold and per-write chunk from one allowance; e.g. 300000 gives ack at
	 * 60000 and chunks of min(60000,100000)=60000, 1000000 gives 200000 and a capped 100000, and
	 * 100 is raised to 512, giving 102 for both. Only the static defaults change, so only links
	 * created afterwards use them.
	 */
	public static void setMaxUnacknowlegedDataHalf(int max_unacked) {
		if (max_unacked < 512) max_unacked = 512;
		DEFAULT_MAX_UNACKED_DATA = max_unacked;
		DEFAULT_MAX_DATA_BEFORE_ACK_SENT = max_unacked / 5;
		DEFAULT_MAX_DATA_PER_WRITE = Math.min(max_unacked / 5, 100000);
	}

	/**
	 * Same as the single-argument form, but ack_at can only lower the ack threshold; e.g. (300000,
	 * 10000) acks at 10000 while (300000, 90000) still acks at 60000.
	 */
	public static void setMaxUnacknowlegedDataHalf(int max_unacked, int ack_at) {
		if (max_unacked < 512) max_unacked = 512;
		DEFAULT_MAX_UNACKED_DATA = max_unacked;
		DEFAULT_MAX_DATA_BEFORE_ACK_SENT = max_unacked / 5;
		if (ack_at < DEFAULT_MAX_DATA_BEFORE_ACK_SENT) DEFAULT_MAX_DATA_BEFORE_ACK_SENT = ack_at;
		DEFAULT_MAX_DATA_PER_WRITE = Math.min(max_unacked / 5, 100000);
	}

	/**
	 * One shared listener is installed on every Node used by a link, in both constructors.
	 */
	private static final OrphanPacketListener ORPHANS = new NodeLinkOrphanPacketListener();

	/**
	 * Handles packets for conversations that are not open. It answers only keys with remainder 1
	 * modulo 10, the keepalive slot of a session block (base 40 gives keepalive 41), so a peer
	 * still sending keepalives to a closed link receives FINISHED and ends its side.
	 */
	static class NodeLinkOrphanPacketListener implements OrphanPacketListener {
		public void processOrphanPacket(byte[] pdat, int conv, Node fromNode, Node receivedBy) {
			NodeLinkConversation conversation = new NodeLinkConversation(conv);

			if (conversation.key % 10 == 1) { // keepalive conversation
				System.out.println("Responding to orhpaned conversation " + fromNode + " (" + conversation.OBJKEY + ") with FINISHED");
				byte[] dat = new byte[4];
				ByteArrayUtils.writeInt(dat, 0, FINISHED);
				try {
					receivedBy.sendToSpecific(dat, fromNode, conversation, 1);
				} catch (Exception e) {
					// Ignoring because we can do nothing about unreachable orhpaned packets
				}
			}
		}

		public long getMaxRegularityInMs() {
			return 1000;
		}
	}

	/**
	 * Remote versions of 2 or more carry a clock stamp and out-of-band data; 3 or more also
	 * exchange link parameters and conversation keys.
	 */
	private static final int PROTOCOL_VERSION = 3;

	/**
	 * Sent on the keepalive conversation to end a link; KeepaliveReader treats it as a graceful
	 * remote termination.
	 */
	private static final int FINISHED = -15597807;
	/**
	 * Sent by the client on the new data conversation; the server constructor waits for a packet
	 * there before starting its threads.
	 */
	private static final int OK_READY = 50674385;

	boolean reconnecting = false;

	/**
	 * Set by channelDied: true for stop() or a remote FINISHED, false when the keepalive timeout
	 * expired.
	 */
	boolean gracefullyTerminated = false;
	NodeLinkConversation conversation;
	NodeLinkConversation conversationKeepalive;
	NodeLinkConversation conversationAck;
	NodeLinkConversation conversationResend;
	long timeoutInitial = DEFAULT_INITIAL_TIMEOUT;
	long timeout = DEFAULT_RECONNECT_TIMEOUT;
	/**
	 * Divisor for per-wait timeouts; with the defaults each data, ack or resend wait lasts
	 * 180000/5 = 36000 ms.
	 */
	int retriesBeforeTimeout = 5;
	int maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
	int maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
	int dataBeforeAckRequired = DEFAULT_MAX_DATA_BEFORE_ACK_SENT;
	int bufferSize = DEFAULT_BUFFER_SIZE;
	/**
	 * Its permits stand for unacknowledged bytes: PacketWriter acquires the length of each chunk,
	 * and AckReader releases the newly acknowledged byte count.
	 */
	private UnqueuedSemaphore writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
	/**
	 * Stream offset of the next byte PacketWriter will send; changed only by that thread, under
	 * write_LOCK.
	 */
	long written = 0;
	/**
	 * Highest cumulative offset the remote side has acknowledged; stale or repeated acks below it
	 * are ignored.
	 */
	long acked = 0;
	/**
	 * Number of bytes delivered in order to bufin; every incoming packet is compared to it by
	 * offset.
	 */
	long received = 0;
	long lastAck = 0;
	/**
	 * Tagged packets (an 8-byte offset followed by the data) that were sent but not yet
	 * acknowledged, oldest first; guarded by history_LOCK.
	 */
	LinkedList history = new LinkedList();
	
	/**
	 * Filled by PacketReader, read by the application through getInputStream.
	 */
	private BlockingByteInputStream bufin = new BlockingByteInputStream(bufferSize);

	/**
	 * Written by the application and drained by PacketWriter in chunks of up to maxDataPerWrite.
	 */
	private ContinuousByteOutputStream bufout = new ContinuousByteOutputStream(bufferSize);

	/**
	 * Only to be used when the conversation uses buffer sizes requested by the remote side
	 */
	private void recreateBuffersFromRemoteSpecification() {
		// Copies the static defaults, which the client constructor has just overwritten with the
		// server's values, into this link. It then rebuilds the semaphore and both buffers so
		// their sizes match; this must run before startStreams, because the threads capture
		// writeRestrictor when they are constructed.
		if (VERBOSE_BUFFERS) System.out.println("Recreating buffers from remote spec [" + DEFAULT_MAX_UNACKED_DATA + "] >>" + DEFAULT_MAX_DATA_PER_WRITE + " @" + DEFAULT_MAX_DATA_BEFORE_ACK_SENT + " <>" + DEFAULT_BUFFER_SIZE);

		maxDataPerWrite = DEFAULT_MAX_DATA_PER_WRITE;
		maxUnackedData = DEFAULT_MAX_UNACKED_DATA;
		dataBeforeAckRequired = DEFAULT_MAX_DATA_BEFORE_ACK_SENT;
		bufferSize = DEFAULT_BUFFER_SIZE;
		writeRestrictor = null;
		bufin = null;
		bufout = null;
		writeRestrictor = new UnqueuedSemaphore(maxUnackedData);
		bufin = new BlockingByteInputStream(bufferSize);
		bufout = new ContinuousByteOutputStream(bufferSize);
	}

	Object dead_LOCK = new Object();
	boolean dead = false;
	boolean amclient = false;
	BlockingObjectInputStream acks = new BlockingObjectInputStream();
	BlockingObjectInputStream resends = new BlockingObjectInputStream();
	/**
	 * Local time minus the time the remote side stamped into its handshake, so it includes the
	 * transit delay.
	 */
	long clock_skew = 0;
	byte[] empty_packet = new byte[8];
	Node me;
	Node target;
	/**
	 * Stays at our own version until the handshake reply or request says otherwise.
	 */
	int REMOTE_PROTOCOL_VERSION = PROTOCOL_VERSION;

	public NodeLink(Node me, Node target) throws Exception {
		this(me, target, NEW_CHANNEL_GROUP, DEFAULT_INITIAL_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT);
	}

	public NodeLink(Node me, Node target, int initialTimeout, int reconnectTimeout) throws Exception {
		this(me, target, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout);
	}

	static Object keys_LOCK = new Object();
	static int keys = 0;

	/**
	 * Hands each server link a block of ten keys; the link uses base+0 to base+3, and the counter
	 * wraps to 0 after passing 2000000000.
	 */
	private static int nextSessionKey() {
		synchronized (keys_LOCK) {
			int back = keys;
			keys += 10;

			if (keys > 2000000000) keys = 0;
			return back;
		}
	}

	/**
	 * Starts at 9 and steps by 10, so until it wraps its keys end in 9, outside the 0 to 3 slots
	 * of the session blocks; it shares keys_LOCK with nextSessionKey.
	 */
	static int trkeys = 9;

	private static int nextTempResponseKey() {
		synchronized (keys_LOCK) {
			int back = trkeys;
			trkeys += 10;
			if (trkeys > 2000000000) trkeys = 0;
			return back;
		}
	}

	public Node getTargetNode() {
		return target;
	}

	public Node getMyNode() {
		return me;
	}

	/**
	 * Client side of the handshake. The request carries UID, a temporary reply key, version and
	 * clock, in the order the server constructor reads them, and goes out on the group
	 * conversation. The reply is collected on the temporary conversation, which is opened before
	 * sending and closed once the reply arrives or the wait times out.
	 */
	public NodeLink(Node me, Node target, int GROUP_GENERAL, int initialTimeout, int reconnectTimeout) throws Exception {
		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;

		this.amclient = true;
		this.me = me;

		me.setOrphanPacketListener(ORPHANS);
		conversation = new NodeLinkConversation(nextTempResponseKey());

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		DataUtils.writeString(bout, me.getUID());
		DataUtils.writeInt(bout, conversation.key);
		DataUtils.writeInt(bout, PROTOCOL_VERSION);
		DataUtils.writeLong(bout, System.currentTimeMillis());

		me.setConversationOpen(conversation);

		NodeLinkConversation GROUP_NEW_CONV = new NodeLinkConversation(GROUP_GENERAL);
		me.sendToSpecific(bout.toByteArray(), target, GROUP_NEW_CONV, timeoutInitial);

		// waiting for reply
		byte[] p = me.nextPacketFromSpecific(conversation, timeoutInitial, null);

		me.setConversationClosed(conversation);

		if (p == null) {
			me.setConversationClosed(conversation);
			throw new Exception("No one is responding");
		} else {
			// A zero-length reply marks a version 1 server, so no clock is read and the skew stays
			// 0. Only replies of version 3 or more carry the parameters and keys, so for older
			// servers those fields keep their initial values.
			if (p.length == 0) {// protocol version 1 compatibility mode
				REMOTE_PROTOCOL_VERSION = 1;
				clock_skew = 0;
			} else {
				ByteArrayInputStream bin = new ByteArrayInputStream(p);
				REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
				setRemoteClock(DataUtils.readLong(bin));

				if (REMOTE_PROTOCOL_VERSION >= 3) {
					int remoteMaxUnacked = DataUtils.readInt(bin);
					int remoteAckAt = DataUtils.readInt(bin);
					int remoteMaxPerWrite = DataUtils.readInt(bin);
					int remoteBufferSize = DataUtils.readInt(bin);
					// Rejects non-positive values and a per-write size larger than the whole
					// unacked allowance, since such a chunk could never fit within the write
					// restrictor's permits.
					if (remoteMaxUnacked <= 0 || remoteAckAt <= 0 || remoteMaxPerWrite <= 0 || remoteBufferSize <= 0 || remoteMaxPerWrite > remoteMaxUnacked) {
						throw new Exception("Invalid link parameters received from remote side");
					}
					// The server's parameters become the process-wide defaults, and
					// recreateBuffersFromRemoteSpecification then copies them into this link.
					DEFAULT_MAX_UNACKED_DATA = remoteMaxUnacked;
					DEFAULT_MAX_DATA_BEFORE_ACK_SENT = remoteAckAt;
					DEFAULT_MAX_DATA_PER_WRITE = remoteMaxPerWrite;
					DEFAULT_BUFFER_SIZE = remoteBufferSize;
					recreateBuffersFromRemoteSpecification();

					// The four keys are read in the order the server wrote them (data, keepalive,
					// ack, resend) and are opened before OK_READY is sent, so the server's first
					// packets can be received.
					conversation = new NodeLinkConversation(DataUtils.readInt(bin));
					conversationKeepalive = new NodeLinkConversation(DataUtils.readInt(bin));
					conversationAck = new NodeLinkConversation(DataUtils.readInt(bin));
					conversationResend = new NodeLinkConversation(DataUtils.readInt(bin));

					me.setConversationOpen(conversation);
					me.setConversationOpen(conversationKeepalive);
					me.setConversationOpen(conversationAck);
					me.setConversationOpen(conversationResend);

					// must notify receiver that i'm ready
					byte[] b = new byte[4];
					ByteArrayUtils.writeInt(b, 0, OK_READY);
					me.sendToSpecific(b, target, conversation, timeoutInitial);
				}
			}
		}

		this.target = target;

		startStreams();
	}

	public NodeLink(Node me) throws Exception {
		this(me, NEW_CHANNEL_GROUP, DEFAULT_INITIAL_TIMEOUT, DEFAULT_RECONNECT_TIMEOUT);
	}

	public NodeLink(Node me, int initialTimeout, int reconnectTimeout) throws Exception {
		this(me, NEW_CHANNEL_GROUP, initialTimeout, reconnectTimeout);
	}

	/**
	 * Server side of the handshake: it waits on the group conversation for one request, then reads
	 * the client UID (at most 100000), the key to reply on, the version, and the clock stamp if
	 * the version is 2 or more.
	 */
	public NodeLink(Node me, int GROUP_GENERAL, int initialTimeout, int reconnectTimeout) throws Exception {
		timeoutInitial = initialTimeout;
		timeout = reconnectTimeout;
		this.me = me;
		me.setOrphanPacketListener(ORPHANS);

		byte[] p = me.nextSinglePacketFromSpecific(new NodeLinkConversation(GROUP_GENERAL), timeoutInitial, timeoutInitial + 5000, null);
		if (p == null) {
			throw new Exception("No one is responding");
		} else {
			ByteArrayInputStream bin = new ByteArrayInputStream(p);
			target = new Node(DataUtils.readNString(bin, 100000));
			NodeLinkConversation respondOnConversation = new NodeLinkConversation(DataUtils.readInt(bin));

			REMOTE_PROTOCOL_VERSION = DataUtils.readInt(bin);
			if (REMOTE_PROTOCOL_VERSION >= 2) {
				setRemoteClock(DataUtils.readLong(bin));
			}

			// The four conversations take consecutive keys from one session block; e.g. base 40
			// gives data 40, keepalive 41, ack 42 and resend 43.
			conversation = new NodeLinkConversation(nextSessionKey());
			conversationKeepalive = new NodeLinkConversation(conversation.key + 1);
			conversationAck = new NodeLinkConversation(conversation.key + 2);
			conversationResend = new NodeLinkConversation(conversation.key + 3);
			me.setConversationOpen(conversation);
			me.setConversationOpen(conversationKeepalive);
			me.setConversationOpen(conversationAck);
			me.setConversationOpen(conversationResend);

			// The field order must match the client's reads: version, clock, max unacked, ack
			// threshold, max per write, buffer size, then the four keys.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			DataUtils.writeInt(bout, PROTOCOL_VERSION);
			DataUtils.writeLong(bout, System.currentTimeMillis());
			DataUtils.writeInt(bout, DEFAULT_MAX_UNACKED_DATA);
			DataUtils.writeInt(bout, DEFAULT_MAX_DATA_BEFORE_ACK_SENT);
			DataUtils.writeInt(bout, DEFAULT_MAX_DATA_PER_WRITE);
			DataUtils.writeInt(bout, DEFAULT_BUFFER_SIZE);
			DataUtils.writeInt(bout, conversation.key);
			DataUtils.writeInt(bout, conversationKeepalive.key);
			DataUtils.writeInt(bout, conversationAck.key);
			DataUtils.writeInt(bout, conversationResend.key);

			me.sendToSpecific(bout.toByteArray(), target, respondOnConversation, timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial);

			// Only waits for the client's OK_READY or the timeout; the packet's content is not
			// inspected and threads start either way.
			me.nextPacketFromSpecific(conversation, timeoutInitial == INFINITE_TIMEOUT ? DEFAULT_INITIAL_TIMEOUT : timeoutInitial, null);
		}

		startStreams();
	}

	private void setRemoteClock(long theirtime) {
		clock_skew = System.currentTimeMillis() - theirtime;
		if (VERBOSE_LATENCY) System.out.println("Clock skew is " + clock_skew + "ms");
	}

	private byte[] getTimeBytes(long t) {
		byte[] nowdat = new byte[8];
		ByteArrayUtils.writeLong(nowdat, 0, t);

		return nowdat;
	}

	private String[] getStandardOobNames() {
		return getStandardOobNames(null);
	}

	/**
	 * Both overloads return their argument unchanged, so the no-argument forms add no out-of-band
	 * entries (null).
	 */
	private String[] getStandardOobNames(String[] oobs) {
		return oobs;
	}

	private byte[][] getStandardOobDatas() {
		return getStandardOobDatas(null);
	}

	private byte[][] getStandardOobDatas(byte[][] oobs) {
		return oobs;
	}

	Object ooblisteners_LOCK = new Object();
	ArrayList ooblisteners = new ArrayList();

	public void addOutOfBandListener(NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.add(l);
		}
	}

	public void removeOutOfBandListener(NodelinkOutOfBandListener l) {
		synchronized (ooblisteners_LOCK) {
			ooblisteners.remove(l);
		}
	}

	/**
	 * Listeners are called while holding ooblisteners_LOCK; an exception from one ends delivery of
	 * that item to the listeners after it.
	 */
	public void outOfBandData(String key, byte[] data) {
		synchronized (ooblisteners_LOCK) {
			try {

				for (int i = 0; i < ooblisteners.size(); i++) {
					NodelinkOutOfBandListener listener = (NodelinkOutOfBandListener) ooblisteners.get(i);
					listener.outOfBandData(key, data);
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Sends a null payload with one name/data pair on the data conversation, retrying until it
	 * succeeds or the link dies; servers older than version 2 are skipped silently.
	 */
	public void sendOutOfBandData(String name, byte[] data) throws Exception {
		if (REMOTE_PROTOCOL_VERSION >= 2) {
			InfiniteLoop il2 = new InfiniteLoop();
			while (!dead) {
				il2.LOOP();
				try {
					me.sendToSpecific(null, target, conversation, timeout / retriesBeforeTimeout, this, getStandardOobNames(new String[] { name }), getStandardOobDatas(new byte[][] { data }));
					break;
				} catch (Exception e) {
					// keep trying to send until channel is dead
				}
			}
		} else {
			// not supported, don't do anything
		}
	}

	/**
	 * InputStream for reading data
	 */
	public InputStream getInputStream() {
		return bufin;
	}

	/**
	 * OutputStream for writting data
	 */
	public OutputStream getOutputStream() {
		return bufout;
	}

	/**
	 * Receives data packets. Each one starts with the 8-byte offset of its first byte, which
	 * decides whether the packet is appended, ignored as a duplicate, or answered with a resend
	 * request.
	 */
	static class PacketReader extends Thread {
		LinkedList history;
		final NodeLink nodeLink;

		public PacketReader(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.history = nodeLink.history;
			this.setName("PacketReader");
		}

		public void run() {
			while (!nodeLink.dead) {
				byte[] p = nodeLink.me.nextPacketFromSpecific(nodeLink.conversation, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink);

				boolean doResend;
				// requestResend is set by linkOK after a recovery; it is read and cleared under
				// the same lock, so one recovery triggers one request.
				synchronized (nodeLink.linkstatus_LOCK) {
					doResend = nodeLink.requestResend;
					nodeLink.requestResend = false;
				}
				if (doResend) {
					requestResend("New link, requesting resend in case all data was sent but we are missing end of data");
				}

				if (p != null) {
					nodeLink.linkOK();

					long begins = ByteArrayUtils.readLong(p, 0);
					// Only a packet that starts exactly at received is taken; e.g. with received
					// 60000, a packet tagged 60000 is appended, 30000 is a duplicate and is
					// dropped, and 90000 means bytes were lost.
					if (begins == nodeLink.received) {
						byte[] dat = new byte[p.length - 8];
						System.arraycopy(p, 8, dat, 0, dat.length);

						nodeLink.bufin.addData(dat);
						nodeLink.received += dat.length;

						// Acks carry the cumulative offset, so clearing the queue leaves only the
						// newest one pending; e.g. with a 30000 threshold, once received exceeds
						// lastAck by more than that, an ack carrying received is queued.
						if (nodeLink.received - nodeLink.lastAck > nodeLink.dataBeforeAckRequired) {
							// send ack, replacing any ack not yet sent
							byte[] ack = new byte[8];
							ByteArrayUtils.writeLong(ack, 0, nodeLink.received);
							if (nodeLink.acks.size() > 0) {
								nodeLink.acks.clear();
							}
							nodeLink.acks.add(ack);
						}
					} else if (begins > nodeLink.received) {
						// data that has been received already is discarded
						requestResend("Missing data, packet start is later than currently received");
					}
				}
			}
		}

		/**
		 * Asks the sender to replay its history from received; ResendWriter delivers the request
		 * on the resend conversation.
		 */
		private void requestResend(String reason) {
			byte[] from = new byte[8];
			ByteArrayUtils.writeLong(from, 0, nodeLink.received);
			if (VERBOSE_RESEND) System.out.println("Requesting resend from " + nodeLink.received + " (" + reason + ")");
			nodeLink.resends.add(from);
			if (VERBOSE_RESEND) System.out.println("Requested resend from " + nodeLink.received);
		}
	}

	/**
	 * Sends outgoing data in order; its own writeRestrictor reference stays valid after
	 * channelDied clears the link's field.
	 */
	static class PacketWriter extends Thread {
		UnqueuedSemaphore writeRestrictor;
		long t;
		final NodeLink nodeLink;

		public PacketWriter(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.writeRestrictor = nodeLink.writeRestrictor;
			this.setName("PacketWriter");
		}

		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!nodeLink.dead) {
				il.LOOP();
				try {
					byte[] p = nodeLink.bufout.fetchBytes(nodeLink.maxDataPerWrite);
					if (InfiniteLoop.BROKEN) {
						System.out.println("DELETEME - p " + p);
						System.out.println("DELETEME - plen " + p.length);
						System.out.println("DELETEME - bufout " + nodeLink.bufout);
					}

					t = System.currentTimeMillis();
					// Waits for permits equal to the chunk length, so at most maxUnackedData bytes
					// are in flight; t measures how long this took.
					writeRestrictor.acquire(p.length, false);
					t = System.currentTimeMillis() - t;
					if (t > 10 && VERBOSE_WRITE_RESTRICTOR_CHOKING) {
						System.out.println("Write restrictor choking - " + t + "ms ");
					}
					byte[] tagged = new byte[p.length + 8];
					System.arraycopy(p, 0, tagged, 8, p.length);
					// The tag is written before written is advanced, so each packet's offset
					// equals the number of bytes sent before it; e.g. after chunks of 30000 and
					// 20000 the next tag is 50000.
					ByteArrayUtils.writeLong(tagged, 0, nodeLink.written);

					// Holding write_LOCK across send, history append and the offset update keeps
					// ResendReader from replaying history between these steps, so packets stay in
					// offset order and history stays complete.
					synchronized (nodeLink.write_LOCK) {
						InfiniteLoop il2 = new InfiniteLoop();
						while (!nodeLink.dead) {
							il2.LOOP();
							try {
								nodeLink.me.sendToSpecific(tagged, nodeLink.target, nodeLink.conversation, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink,
										nodeLink.getStandardOobNames(), nodeLink.getStandardOobDatas());
								break;
							} catch (Exception e) {
								// keep trying to send until channel is dead
							}
						}
						synchronized (nodeLink.history_LOCK) {
							nodeLink.history.add(tagged);
							if (VERBOSE_UNACKED_HISTORY) System.out.println("History grew to " + nodeLink.history.size() + " / " + nodeLink.historySizeBytes());
						}
						nodeLink.written += p.length;
					}
				} catch (Exception e) {
					// ignore for benevolent interrupt
				}
			}
		}
	}

	/**
	 * Waits a full reconnect timeout, not a fraction, for any keepalive; nothing arriving within
	 * it ends the link as not graceful.
	 */
	static class KeepaliveReader extends Thread {
		final NodeLink nodeLink;

		public KeepaliveReader(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.setName("KeepaliveReader");
		}

		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!nodeLink.dead) {
				il.LOOP();

				if (VERBOSE_KEEPALIVE) System.out.println("Keepalive received");
				byte[] p = nodeLink.me.nextPacketFromSpecific(nodeLink.conversationKeepalive, nodeLink.timeout, nodeLink);
				if (p == null) {
					nodeLink.channelDied();
				} else {
					if (p.length > 0) {
						try {
							int status = ByteArrayUtils.readInt(p, 0);
							if (status == FINISHED) nodeLink.channelDied("The channel was terminated from the remote side", true);
						} catch (Exception e) {
						}
					}
				}

				nodeLink.linkOK();
			}
		}
	}

	/**
	 * Sends an empty keepalive every KEEPALIVE_WRITE_EVERY ms; a failed send, or an interrupted
	 * sleep from channelDied, calls channelDied, which does nothing if the link is already dead.
	 */
	static class KeepaliveWriter extends Thread {
		byte[] empty;
		final NodeLink nodeLink;

		public KeepaliveWriter(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.empty = new byte[0];
			this.setName("KeepaliveWriter");
		}

		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!nodeLink.dead) {
				il.LOOP();
				try {
					if (VERBOSE_KEEPALIVE) System.out.println("Keepalive sent");
					nodeLink.me.sendToSpecific(empty, nodeLink.target, nodeLink.conversationKeepalive, nodeLink.timeout, nodeLink, nodeLink.getStandardOobNames(), nodeLink
							.getStandardOobDatas(), true);
					Thread.sleep(KEEPALIVE_WRITE_EVERY); // 5 secs default
				} catch (Exception e) {
					nodeLink.channelDied();
				}
			}
		}
	}

	static class AckReader extends Thread {
		LinkedList history;
		UnqueuedSemaphore writeRestrictor;
		final NodeLink nodeLink;

		public AckReader(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.history = nodeLink.history;
			this.writeRestrictor = nodeLink.writeRestrictor;
			this.setName("AckReader");
			this.setPriority(Thread.MAX_PRIORITY);
		}

		/**
		 * Processes cumulative acks: only an ack beyond acked releases permits; e.g. acked 30000
		 * and ack 60000 releases 30000.
		 */
		public void run() {
			while (!nodeLink.dead) {
				byte[] p = nodeLink.me.nextPacketFromSpecific(nodeLink.conversationAck, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink);
				if (p != null) {
					nodeLink.linkOK();

					long ack = ByteArrayUtils.readLong(p, 0);
					if (ack > nodeLink.acked) {
						writeRestrictor.release((int) (ack - nodeLink.acked));
						nodeLink.acked = ack;

						// drop history that the remote side has acknowledged
						synchronized (nodeLink.history_LOCK) {
							InfiniteLoop il2 = new InfiniteLoop();
							// The receiver advances received only by whole packets, so acks fall
							// on packet boundaries and any entry whose offset is below the ack is
							// fully covered and can be dropped.
							while (history.size() > 0) {
								il2.LOOP();
								byte[] dat = (byte[]) history.getFirst();
								long offset = ByteArrayUtils.readLong(dat, 0);
								if (offset >= nodeLink.acked) break;
								else history.removeFirst();
							}
							if (VERBOSE_UNACKED_HISTORY) System.out.println("History shrunk to " + history.size() + " / " + nodeLink.historySizeBytes());
						}
					}
				}
			}
		}
	}

	/**
	 * Replays history in answer to resend requests, holding write_LOCK then history_LOCK so
	 * PacketWriter cannot send new data in the middle of a replay.
	 */
	static class ResendReader extends Thread {
		LinkedList history;
		final NodeLink nodeLink;

		public ResendReader(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.history = nodeLink.history;
			this.setName("ResendReader");
		}

		public void run() {
			try {
				InfiniteLoop il = new InfiniteLoop();
				while (!nodeLink.dead) {
					il.LOOP();
					byte[] p = nodeLink.me.nextPacketFromSpecific(nodeLink.conversationResend, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink);
					if (p != null) {
						nodeLink.linkOK();

						long from = ByteArrayUtils.readLong(p, 0);
						synchronized (nodeLink.write_LOCK) {
							synchronized (nodeLink.history_LOCK) {
								if (VERBOSE_RESEND) System.out.println("Resend request, data from " + from);

								boolean sending = false;
								// Finds the entry that starts exactly at the requested offset,
								// then resends it and every later entry in order.
								for (int i = 0; i < history.size(); i++) {
									byte[] dat = (byte[]) history.get(i);
									if (!sending) {
										long begins = ByteArrayUtils.readLong(dat, 0);
										if (begins == from) {
											if (VERBOSE_RESEND) System.out.println("Found beginning OK in history, sending data now (" + dat.length + ")");
											sending = true;
										}
									}
									if (sending) {
										InfiniteLoop il2 = new InfiniteLoop();
										while (!nodeLink.dead) {
											il2.LOOP();
											try {
												nodeLink.me.sendToSpecific(dat, nodeLink.target, nodeLink.conversation, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink,
														nodeLink.getStandardOobNames(), nodeLink.getStandardOobDatas());
												break;
											} catch (Exception e) {
											}
										}
									}
								}
								// No entry matched: written == from means nothing is outstanding,
								// and written > from means the start was already acknowledged and
								// dropped.
								if (!sending) {
									if (nodeLink.written == from) {
										if (VERBOSE_RESEND) System.out.println("No data to send (they have received all the data we have ever sent)");
									} else if (nodeLink.written > from) {
										if (VERBOSE_RESEND) System.out.println("Request for resend when remote side has already ACKed beyond this point (discarding)");
									} else {
										if (VERBOSE_RESEND) System.out.println("*** ERROR: Couldn't find beginning of data");
									}
								}
							}
						}
					}
				}
			} catch (OutOfMemoryError x) {
				// Running out of memory here ends the whole JVM process with exit status 0.
				System.exit(0);
			}
		}
	}

	/**
	 * Sends the resend requests queued by PacketReader on the resend conversation; a failed take
	 * from the queue yields null and the loop simply waits again.
	 */
	static class ResendWriter extends Thread {
		final NodeLink nodeLink;

		public ResendWriter(NodeLink nodeLink) {
			this.nodeLink = nodeLink;

			this.setName("ResendWriter");
		}

		public void run() {
			InfiniteLoop il = new InfiniteLoop();
			while (!nodeLink.dead) {
				il.LOOP();
				byte[] pdat = null;
				try {
					pdat = (byte[]) nodeLink.resends.next();
				} catch (IOException e) {
				} catch (InterruptedException e) {
				}

				if (pdat != null) {
					InfiniteLoop il2 = new InfiniteLoop();
					while (!nodeLink.dead) {
						il2.LOOP();
						try {
							nodeLink.me.sendToSpecific(pdat, nodeLink.target, nodeLink.conversationResend, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink,
									nodeLink.getStandardOobNames(), nodeLink.getStandardOobDatas());
							break;
						} catch (Exception e) {
						}
					}
				}
			}
		}
	}

	/**
	 * Sends queued acks, retrying each one every 250 ms until it gets through or the link dies.
	 */
	static class AckWriter extends Thread {
		final NodeLink nodeLink;

		public AckWriter(NodeLink nodeLink) {
			this.nodeLink = nodeLink;
			this.setName("AckWriter");
			this.setPriority(Thread.MAX_PRIORITY);
		}

		public void run() {
			while (!nodeLink.dead) {
				byte[] pdat = null;
				try {
					pdat = (byte[]) nodeLink.acks.next();
				} catch (IOException e) {
				} catch (InterruptedException e) {
				} catch (IndexOutOfBoundsException e) {
				}

				if (pdat != null) {
					InfiniteLoop il2 = new InfiniteLoop();
					while (!nodeLink.dead) {
						il2.LOOP();
						try {
							nodeLink.me.sendToSpecific(pdat, nodeLink.target, nodeLink.conversationAck, nodeLink.timeout / nodeLink.retriesBeforeTimeout, nodeLink,
									nodeLink.getStandardOobNames(), nodeLink.getStandardOobDatas());
							break;
						} catch (Exception e) {
							// retry until the ack goes through
							System.out.println("ACK FAILED! retrying...");
							try {
								Thread.sleep(250);
							} catch (Throwable ee) {
							}
						}
					}
				}
			}
		}
	}

	Object linkstatus_LOCK = new Object();
	boolean linkOK = true;
	long linkLastDown = 0;

	/**
	 * The new listener is told the current state at once (dead, OK or down); any exception from
	 * that first call is swallowed.
	 */
	public void addLinkStatusListener(NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.add(l);
			try {
				if (dead) l.linkDead("");
				else if (linkOK) l.linkOK();
				else l.linkDown(new Throwable(""));
			} catch (Throwable e) {
			}
		}
	}

	public void removeLinkStatusListener(NodeLinkStatusListener l) {
		synchronized (linkstatus_LOCK) {
			linkListeners.remove(l);
		}
	}

	ArrayList linkListeners = new ArrayList();
	boolean requestResend = false;

	/**
	 * Acts only on an OK-to-down transition, recording when it happened; listeners are not told
	 * once the link is dead.
	 */
	public void linkDown(Throwable reason) {
		synchronized (linkstatus_LOCK) {
			if (linkOK) {
				linkOK = false;
				System.out.println(new Date() + ": " + me + " LINK WENT DOWN (" + reason + ")");
				linkLastDown = System.currentTimeMillis();
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						l.linkDown(reason);
					}
				}
			}
		}
	}

	/**
	 * Acts only on a down-to-OK transition. Setting requestResend makes PacketReader ask for
	 * everything from received, covering data whose tail was lost while the link was down.
	 */
	public void linkOK() {
		synchronized (linkstatus_LOCK) {
			if (!linkOK) {
				linkOK = true;
				System.out.println(new Date() + ": " + me + " LINK OK");
				requestResend = true;
				if (!dead) {
					for (int i = 0; i < linkListeners.size(); i++) {
						NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
						l.linkOK();
					}
				}
			}
		}
	}

	public boolean wasGracefullyTerminated() {
		return gracefullyTerminated;
	}

	private void channelDied() {
		channelDied("The channel died and could not reconnect in the allotted time", false);
	}

	/**
	 * The dead flag is checked and set under dead_LOCK, so teardown runs once even if several
	 * threads call this. FINISHED is sent on the keepalive conversation with a 1 ms timeout and
	 * failures ignored, so the remote side can end gracefully; the streams are then closed with
	 * msg and the threads interrupted.
	 */
	private void channelDied(String msg, boolean terminatedGracefully) {
		synchronized (dead_LOCK) {
			if (dead) return;
			dead = true;
		}

		this.gracefullyTerminated = terminatedGracefully;

		// tell other side
		try {
			byte[] dat = new byte[4];
			ByteArrayUtils.writeInt(dat, 0, FINISHED);
			me.sendToSpecific(dat, target, conversationKeepalive, 1, this, getStandardOobNames(), getStandardOobDatas());
		} catch (Exception e) {
		}

		bufin.setClosed(new IOException(msg));
		bufout.setClosed(new IOException(msg));

		// KILL THREADS
		try {
			pr.interrupt();
		} catch (Throwable e) {
		}
		try {
			pw.interrupt();
		} catch (Throwable e) {
		}
		try {
			kw.interrupt();
		} catch (Throwable e) {
		}
		try {
			kr.interrupt();
		} catch (Throwable e) {
		}
		try {
			ar.interrupt();
		} catch (Throwable e) {
		}
		try {
			aw.interrupt();
		} catch (Throwable e) {
		}
		try {
			rr.interrupt();
		} catch (Throwable e) {
		}
		try {
			rw.interrupt();
		} catch (Throwable e) {
		}

		// DESTROY VARIABLES
		try {
			// Replaces history and clears writeRestrictor on the link only; the threads that
			// captured them keep their own references.
			history = new LinkedList();
			writeRestrictor = null;
		} catch (Throwable e) {
		}

		me.setConversationClosed(conversation);
		me.setConversationClosed(conversationKeepalive);
		me.setConversationClosed(conversationAck);
		me.setConversationClosed(conversationResend);

		System.out.println("Channel " + me + "/" + target + " (" + conversation.key + ") died");

		// SEND NOTIFICATION
		synchronized (linkstatus_LOCK) {
			for (int i = 0; i < linkListeners.size(); i++) {
				NodeLinkStatusListener l = (NodeLinkStatusListener) linkListeners.get(i);
				l.linkDead(msg);
			}
		}
	}

	/**
	 * Sums payload lengths, leaving out each entry's 8-byte offset header.
	 */
	private int historySizeBytes() {
		synchronized (history_LOCK) {
			int n = 0;
			for (int i = 0; i < history.size(); i++) {
				n += (((byte[]) history.get(i)).length - 8);
			}
			return n;
		}
	}

	public boolean isAlive() {
		return !dead;
	}

	public void stop() {
		channelDied("The channel was terminated from this side", true);
	}

	/**
	 * The arrow shows the role: client links point toward the target, server links point back from
	 * it.
	 */
	public String toString() {
		if (amclient) return "NodeLink (" + me + "->-" + target + " / " + conversation + ")";
		else return "NodeLink (" + me + "-<-" + target + " / " + conversation + ")";
	}

	Object write_LOCK = new Object();

	Object history_LOCK = new Object();

	PacketWriter pw;

	PacketReader pr;

	KeepaliveReader kr;

	KeepaliveWriter kw;

	AckReader ar;

	AckWriter aw;

	ResendReader rr;

	ResendWriter rw;

	/**
	 * Must run after the conversations and buffers are final, since each thread reads them and
	 * some copy history or writeRestrictor when constructed.
	 */
	private void startStreams() {
		pr = new PacketReader(this);
		pr.setPriority(Thread.MAX_PRIORITY);
		pr.start();

		pw = new PacketWriter(this);
		pw.setPriority(Thread.MAX_PRIORITY);
		pw.start();

		kr = new KeepaliveReader(this);
		kr.setPriority(Thread.MAX_PRIORITY);
		kr.start();

		kw = new KeepaliveWriter(this);
		kw.setPriority(Thread.MAX_PRIORITY);
		kw.start();

		ar = new AckReader(this);
		ar.setPriority(Thread.MAX_PRIORITY);
		ar.start();

		aw = new AckWriter(this);
		aw.setPriority(Thread.MAX_PRIORITY);
		aw.start();

		rr = new ResendReader(this);
		rr.setPriority(Thread.MAX_PRIORITY);
		rr.start();

		rw = new ResendWriter(this);
		rw.setPriority(Thread.MAX_PRIORITY);
		rw.start();
	}

	public int estimatedBufferSize() {
		return bufout.size();
	}

	/**
	 * Delegates to bufout; acknowledgement of data already handed to PacketWriter is tracked
	 * separately through history.
	 */
	public void flushAllBuffers(int timeoutMS) throws InterruptedException {
		bufout.waitUntilCleared(timeoutMS);
	}

	static {
		// Set once at class load, before any link exists, so they apply to the whole process.
		System.setProperty("networkaddress.cache.negative.ttl", "0");
		System.setProperty("networkaddress.cache.ttl", "5");
	}
}
