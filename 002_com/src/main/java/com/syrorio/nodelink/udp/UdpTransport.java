package com.syrorio.nodelink.udp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.DataUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;

/*
   Packet layout:
   
              4 MAGIC_NODELINK
                sendingNode (string)
                data to send (bytes)
 */
public class UdpTransport implements Transport
{
	final private static boolean VERBOSE = false;

	/**
	 * First int of every datagram; readers reject any packet that does not start with it.
	 */
	final private static int MAGIC_NODELINK = 0x4E444C4B;
	
	Node mynode;
	String node;
	long udpConnectTimeout;
	Object socks_LOCK = new Object();
	/**
	 * Maps a node UID to the socket used to reach it, guarded by socks_LOCK. Server readers also
	 * put the server socket here, so one socket can serve many UIDs.
	 */
	HashMap socks = new HashMap();
		
	/**
	 * Create a new UdpTransport. This constructor should only be called by the 
	 * Node class.
	 */
	public UdpTransport(Node selfnode, long udpConnectTimeout)
		{
		mynode = selfnode;
		node = selfnode.getUID();
		this.udpConnectTimeout = udpConnectTimeout;
		}
	
	
	public void sendPacketTo(Node target, Endpoint ep, byte data[], boolean rarelyVerifyLiveness)throws Exception
		{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		UdpEndpoint et = (UdpEndpoint) ep;
		DatagramSocket sock = null;
		
		// try to open up/re-use a connection to contact this node
		synchronized(socks_LOCK)
			{
			// One socket per target UID, created on first send. Its reader is started with
			// storeIncoming false, so replies on it are processed but their addresses are not
			// recorded.
			sock = (DatagramSocket) socks.get(target.getUID());
			if( sock == null )
				{
				sock = new DatagramSocket();
				socks.put(target.getUID(), sock);

				// launch reader thread (for this client socket)
				new PacketReader(this, sock, et, false).start();
				}
			}
				
		out.reset();
		DataUtils.writeInt(out, MAGIC_NODELINK);
		DataUtils.writeString(out, node);
		DataUtils.writeBytes(out, data);
		// Datagram layout: magic, sending node UID, payload.
		DatagramPacket dp = new DatagramPacket(out.toByteArray(), out.size());
		dp.setAddress(et.inetaddr);
		dp.setPort(et.port);
		
		// About 90% of sends go out when the flag is set, since Math.random() is in [0,1).
		if( Robustness.TEN_PERCENT_UDP_PACKET_LOSS )
			{
			// simulate packet loss on the network
			if( Math.random() > 0.1d )
				sock.send(dp);
			}
		else
			{
			// packet send Ok!
			sock.send(dp);
			}
		}
	
	/**
	 * The Accepter constructor binds the socket, so a bind failure reaches this caller as an
	 * exception.
	 */
	public void ensureAcceptingOn(Endpoint ee)throws Exception
		{
		UdpEndpoint e = (UdpEndpoint) ee;
			
		e.setIsServerEndpoint(true);
		new Accepter(this, e);						
		}

	//-----------------------------------------------------------------------
	// Accepter -- binds the server socket and starts its packet reader
	//-----------------------------------------------------------------------
	static class Accepter extends Thread
		{
		UdpEndpoint e;
		DatagramSocket ssock;
		final UdpTransport transport;
		
		/**
		 * This constructor neither binds nor starts the thread.
		 */
		public Accepter(UdpTransport transport) throws Exception
			{
			this.transport = transport;
			setName("UdpTransport$Accepter");			
			}
		
		public Accepter(UdpTransport transport, UdpEndpoint e) throws Exception
			{
			this.transport = transport;
			this.e = e;
			setName("UdpTransport$Accepter");			
			setDaemon(true);
			
			if( Robustness.ALL_UDP_BINDS_FAIL )
				throw new Exception("Robustness forcing all UDP binds to fail");
						
			// Without bindIp the socket listens on all local addresses.
			if( e.bindIp != null )
				ssock = new DatagramSocket(e.port, InetAddress.getByName(e.bindIp));
			else 
				ssock = new DatagramSocket(e.port);
			
			// new (single) thread that demultiplexes incoming udp packets
			start();
			}
		
		/**
		 * The Accepter thread only starts the reader and then ends.
		 */
		public void run()
			{
			new PacketReader(transport, ssock, e, true).start();
			}
		}

	
	//-----------------------------------------------------------------------
	// PacketReader -- handles incoming UDP packets
	//-----------------------------------------------------------------------
	static class PacketReader extends Thread
		{
		DatagramSocket sock;
		UdpEndpoint e;
		boolean storeIncoming;
		HashMap havestored;
		String lastsaw;
		final UdpTransport transport;
		
		public PacketReader(UdpTransport transport, DatagramSocket sock, UdpEndpoint e, boolean storeIncoming)
			{
			this.transport = transport;
			havestored = new HashMap();
			lastsaw = "";
			
			setName("UdpTransport$PacketReader");
			
			this.sock = sock;
			this.e = e;
			this.storeIncoming = storeIncoming;
			setDaemon(true);
	
			// extreme priority for reading UDP packets
			setPriority(Thread.MAX_PRIORITY);
			}
		
		/**
		 * Thread procedure for handling incoming UDP packets on the socket; the socket
		 * is closed once receiving fails.
		 */
		public void run()
			{
			try
				{
				//------------------------------------------------------------------------------
				// Packet handling loop
				//------------------------------------------------------------------------------
				byte buf[] = new byte[NodeLink.DEFAULT_MAX_DATA_PER_WRITE*2];
				// room for all the unacknowledged data a link may send at once
				sock.setReceiveBufferSize(NodeLink.DEFAULT_MAX_UNACKED_DATA*4);
				// bin wraps buf once and reset() returns it to offset 0. It ignores
				// packet.getLength(), so parsing depends on the lengths written inside the packet.
				ByteArrayInputStream bin = new ByteArrayInputStream(buf);
			
				while( true )
					{
					DatagramPacket packet = new DatagramPacket(buf, buf.length);
					sock.receive(packet);
					
					// A bad packet is printed and skipped; only a failure of receive ends the
					// loop.
					try
						{
						bin.reset();
						// A fresh BufferedInputStream is needed for each packet, because the
						// previous one may already hold bytes read ahead.
						InputStream in = new BufferedInputStream(bin);
						int magic = DataUtils.readInt(in);
						
						if( magic != MAGIC_NODELINK )
							throw new Exception("Bad packet");
						
						String fromnode = DataUtils.readNString(in, 100000);
						byte dat[] = DataUtils.readNBytes(in, 10000000);
	
						//------------------------------------------------------------------------------
						// Store incoming client packets as server ep transport
						//------------------------------------------------------------------------------
						if( storeIncoming )
							{
							// if we haven't seen this node before (or not at this address), then add it to the node cache
							if( !lastsaw.equals(fromnode) )
								if( !packet.getSocketAddress().equals(havestored.get(fromnode)) )
									{
									UdpEndpoint ue = new UdpEndpoint(packet.getAddress(), packet.getPort());
									transport.mynode.setRemoteNodeAddress(new Node(fromnode), ue, transport);									
	
									// remember that we can use this socket to send to them over	
									synchronized(transport.socks_LOCK)
										{
										// Replies to this node then leave from the server socket,
										// i.e. from the port the client sent to.
										transport.socks.put(fromnode, sock);
										}
									
									havestored.put(fromnode, packet.getSocketAddress());
									}
							}
	
						// Process the packet as a normal packet
						transport.mynode.processPacket( dat, fromnode );	
						}
					catch( Exception e )
						{
						e.printStackTrace();
						}
					}
				}
			catch( Exception e )
				{
				// remove the datagram socket as an option
				try { sock.close(); } catch(Exception xy) {}
				// Every map entry using the closed socket is dropped, so the next send to those
				// UIDs opens a new socket.
				synchronized(transport.socks_LOCK)
					{
					transport.socks.values().removeAll(Collections.singleton(sock));
					}
				}
			}
		}

	class DatagramAddress
		{
		InetAddress address;
		int port;
		
		public DatagramAddress(InetAddress address, int port)
			{
			this.address = address;
			this.port = port;
			}
		}

	}
