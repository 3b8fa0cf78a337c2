/*
 * Sends and receives length-prefixed packets between nodes over TCP and keeps at most one live
 * socket per remote node UID in the shared `socks` and `outs` maps. A connecting side dials the
 * peer directly, through `SslToTcp`, or through an HTTP CONNECT proxy. It then writes the magic
 * int and its own UID, and starts a PacketReader on the socket. An Accepter thread per listening
 * endpoint starts a PacketReader for each accepted socket. That reader checks the magic (or hands
 * the socket to an alternate handler or the SSL mapping), reads the peer UID and installs the
 * socket as that peer's current one. Each write holds a per-UID lock and then `socks_LOCK`, and
 * readers take locks in that same order.
 */
package com.syrorio.nodelink.tcp;

import com.syrorio.nodelink.Endpoint;
import com.syrorio.nodelink.InfiniteLoop;
import com.syrorio.nodelink.Node;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.Robustness;
import com.syrorio.nodelink.Transport;
import com.syrorio.nodelink.utils.ByteArrayUtils;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.nodelink.utils.SslToTcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;

/**
 * This is the class that handles actually exchanging packets over TCP with any
 * socket connects happening automatically as needed.
 */
public class TcpTransport implements Transport {

  private static final boolean VERBOSE = false;
  private static final boolean VERBOSE_SSL_PROXY = false;
  private static final int MAGIC_NODELINK = 0x4E444C4B;

  /** When set, sending fails if no data was received within FAIL_ON_NO_DATA_TIMEOUT */
  private static boolean FAIL_ON_NO_DATA = false;
  /*
   * When sending to a remote node and no data has been received from it in
   * this many ms, fail the socket
   */
  private static long FAIL_ON_NO_DATA_TIMEOUT = Long.MAX_VALUE;

  private static final boolean DEBUG_SIMULATE_LATENCY = false;
  private static final long DEBUG_SIMULATE_LATENCY_MS = 200;

  Node mynode;
  String node;
  long tcpConnectTimeout;

  /**
   * Guards the socket maps below; each of them is keyed by remote node UID.
   */
  Object ssocks_LOCK;
  HashMap ssocks;
  Object socks_LOCK;
  HashMap socks;
  HashMap outs;
  HashMap sockslocks;
  HashMap sockslocksmasters;

  /**
   * Sets the consequence of receiving no data for a specified number of ms
   * while there is data to be sent
   */
  public static void setFailOnNoDataTimeout(long ms) {
    setFailOnNoDataTimeout(ms, NodeLink.KEEPALIVE_WRITE_EVERY);
  }

  public static void setFailOnNoDataTimeout(long ms,
      int nodeLinkKeepaliveEvery) {
    NodeLink.KEEPALIVE_WRITE_EVERY = nodeLinkKeepaliveEvery;
    FAIL_ON_NO_DATA_TIMEOUT = ms;
    FAIL_ON_NO_DATA = true;
  }

  public TcpTransport(Node selfnode, long tcpConnectTimeout) {
    ssocks_LOCK = new Object();
    ssocks = new HashMap();
    socks_LOCK = new Object();
    socks = new HashMap();
    outs = new HashMap();
    sockslocks = new HashMap();
    sockslocksmasters = new HashMap();
    this.mynode = selfnode;
    node = mynode.getUID();
    this.tcpConnectTimeout = tcpConnectTimeout;
  }

  /**
   * Returns the single lock object for a UID, creating it on first use, and never removes it. Each
   * call also records a fresh Exception so that `getSocketLockOwner` can report the stack of the
   * most recent caller.
   */
  private Object getSocketLock(String key) {
    synchronized (socks_LOCK) {
      Object lock = sockslocks.get(key);
      if (lock == null) {
        lock = new Object();
        sockslocks.put(key, lock);
      }
      sockslocksmasters.put(key, new Exception("Socket Lock Owner"));
      return lock;
    }
  }

  private Exception getSocketLockOwner(String key) {
    synchronized (socks_LOCK) {
      return (Exception) sockslocksmasters.get(key);
    }
  }

  /**
   * Send a packet to a node via an endpoint, connecting over TCP/IP (directly,
   * via SSL or through an HTTP CONNECT proxy) if no socket to that node exists
   * yet
   */
  public void sendPacketTo(Node target, Endpoint ep, byte[] data,
      boolean rarelyVerifyLiveness) throws Exception {
    Socket sock;
    OutputStream out;
    synchronized (this.getSocketLock(target.getUID())) {
      synchronized (socks_LOCK) {
        sock = (Socket) socks.get(target.getUID());
        out = (OutputStream) outs.get(target.getUID());

        if (sock == null) {
          TcpEndpoint et = (TcpEndpoint) ep;
          // A server endpoint cannot dial out. It can only wait for the client's PacketReader to
          // install a new socket.
          if (et.isServerEndpoint()) {
            throw new Exception("Waiting for client to re-establish connection");
          }
          if (Robustness.ALL_TCP_CONNECTIONS_FAIL) {
            throw new Exception("Robustness forcing all TCP connects to fail");
          }
          try {
            if (et.ssl) {
              // make SSL socket
              sock = SslToTcp.createSslMappedTcpSocket(et.host, et.port);
            } else if (et.proxyhost != null) {
              sock = new Socket();
              sock.connect(new InetSocketAddress(et.proxyhost, et.proxyport),
                  (int) tcpConnectTimeout);
              if (Robustness.HALF_SSL_TCP_CONNECTIONS_FAIL
                  && Math.random() < 0.5) {
                throw new Exception(
                    "Robustness forcing half of all SSL proxied TCP connections to fail");
              }
              // A 15 s read timeout bounds the proxy handshake so that a silent proxy fails the
              // send instead of hanging it. The original timeout is restored once the tunnel is
              // up.
              int origTimeout = sock.getSoTimeout();
              sock.setSoTimeout(15000);
              OutputStream sslout;
              InputStream sslin = sock.getInputStream();
              sslout = sock.getOutputStream();
              sslout.write(new StringBuffer("CONNECT ").append(et.host)
                  .append(":").append(et.port).append(" HTTP/1.0\r\n").toString()
                  .getBytes("UTF8"));
              sslout.write("\r\n".getBytes("UTF8"));
              sslout.flush();
              String resp;
              String line;
              // The first line read is the proxy's status line, such as "HTTP/1.0 407 Proxy
              // Authentication Required". Header lines follow it until the first blank one.
              resp = new String(DataUtils.readLine(sslin));
              line = new String(DataUtils.readLine(sslin));
              int contentLength = 0;
              while (line.trim().length() > 0) {
                if (line.toLowerCase().indexOf("content-length") != -1) {
                  // For a header "Content-Length: 12" the text after the colon is trimmed and
                  // parsed to 12. The loop below then discards 12 body bytes, so that the stream
                  // is positioned at the start of the tunnel.
                  contentLength = Integer.parseInt(line.substring(
                      line.indexOf(':') + 1).trim());
                }
                line = new String(DataUtils.readLine(sslin));
              }
              // read contents
              for (int i = 0; i < contentLength; i++) {
                sslin.read();
              }

              // A 407 status leads to a second connection, because the proxy may close the first
              // one after refusing it. That connection repeats CONNECT with a Basic
              // Proxy-authorization header built from the provider's user and password.
              if (resp.indexOf("407") != -1) {
                // proxy requires authentication, reconnect in auth mode
                try {
                  // close socket if we can
                  sock.close();
                } catch (Throwable t) {

                }
                sock = new Socket();
                sock.connect(new InetSocketAddress(et.proxyhost, et.proxyport),
                    (int) tcpConnectTimeout);
                sock.setSoTimeout(15000);
                sslin = sock.getInputStream();
                sslout = sock.getOutputStream();

                if (et.auth == null) {
                  throw new Exception(
                      "SSL Proxy requires authentication but no provider has been set");
                }
                String[] credentials = et.auth.getBasicCredentials(et.host,
                    et.port);
                // The credentials are joined as user:password and Base64-encoded from their ASCII
                // bytes, as HTTP Basic authentication expects.
                String base64 = java.util.Base64.getEncoder().encodeToString((credentials[0] + ":" + credentials[1])
                    .getBytes("ASCII"));
                sslout.write(new StringBuffer("CONNECT ").append(et.host)
                    .append(":").append(et.port).append(" HTTP/1.0\r\n")
                    .toString().getBytes("UTF8"));
                sslout
                    .write(new StringBuffer("Proxy-authorization: basic ").append(
                        base64).append("\r\n").toString().getBytes("UTF8"));
                sslout.write("\r\n".getBytes("UTF8"));
                sslout.flush();
                resp = new String(DataUtils.readLine(sslin));
                line = new String(DataUtils.readLine(sslin));
                contentLength = 0;
                while (line.trim().length() > 0) {
                  if (line.toLowerCase().indexOf("content-length") != -1) {
                    contentLength = Integer.parseInt(line.substring(
                        line.indexOf(':') + 1).trim());
                  }
                  line = new String(DataUtils.readLine(sslin));
                }
                // read contents
                for (int i = 0; i < contentLength; i++) {
                  sslin.read();
                }

                if (resp.indexOf("200") == -1) {
                  throw new Exception(
                      "Failed to authenticate against SSL proxy, response was "
                          + resp);
                }

              } else if (resp.indexOf("200") == -1) {
                throw new Exception("Failed to tunnel via SSL proxy, response was " + resp);
              } 

              sock.setSoTimeout(origTimeout);
            } else {
              sock = new Socket();
              sock.connect(new InetSocketAddress(et.host, et.port),
                  (int) tcpConnectTimeout);
            }
            out = new BufferedOutputStream(sock.getOutputStream());
            // The magic int is the first thing sent on every new socket, and it is written inside
            // the try so that a failed write still closes the socket. The peer's PacketReader
            // checks this value before it accepts the connection.
            DataUtils.writeInt(out, MAGIC_NODELINK);
            out.flush();
          } catch (Exception x) {
            // a socket that did not get through to the node is closed, not left open
            if (sock != null) {
              try {
                sock.close();
              } catch (Exception e1) {
              }
            }
            throw x;
          }
          // The socket is registered before the UID handshake, so a concurrent PacketReader
          // replacing it still sees an entry to close.
          socks.put(target.getUID(), sock);
          outs.put(target.getUID(), out);
          DataUtils.writeString(out, node);
          out.flush();
          PacketReader r = new PacketReader(this, sock, et, target);
          r.start();
          // A fresh connection starts its no-data timer now, so a stale time from an earlier
          // socket does not fail the first send at once.
          if (FAIL_ON_NO_DATA)
            et.lastReceivedData = System.currentTimeMillis();
        }
      }
      // This test switch closes the socket once, so the write below fails and takes the error
      // path.
      if (Robustness.BROKEN_UNDERLYING_CONNECTION) {
        sock.close();
        Robustness.BROKEN_UNDERLYING_CONNECTION = false;
      }
      try {

        if (FAIL_ON_NO_DATA) {
          TcpEndpoint et = (TcpEndpoint) ep;
          // For example, with a 30000 ms timeout and the last packet from this endpoint 40000 ms
          // ago, the send throws. The catch then closes the socket and drops it from `socks`, so
          // the next send reconnects.
          if ((System.currentTimeMillis() - et.lastReceivedData) > FAIL_ON_NO_DATA_TIMEOUT) {
            throw new Exception("No data received for "
                + FAIL_ON_NO_DATA_TIMEOUT + "ms");
          }
        }

        DataUtils.writeBytes(out, data);
        out.flush();

      } catch (Exception e) {
        try {
          sock.close();
        } catch (Exception e1) {
        }
        ;
        synchronized (socks_LOCK) {
          socks.remove(target.getUID());
        }
        throw e;
      }
    }
  }

  HashMap accepters = new HashMap();

  /**
   * Constructing the Accepter binds the port and starts its thread, so a bind failure surfaces
   * here as an exception. Marking the endpoint as a server stops `sendPacketTo` from dialing it.
   * The accepter is registered under the endpoint's string form.
   */
  public void ensureAcceptingOn(Endpoint ee) throws Exception {
    TcpEndpoint e = (TcpEndpoint) ee;
    e.setIsServerEndpoint(true);
    Accepter accepter = new Accepter(this, e);
    accepters.put(e.toString(), accepter);
  }

  /**
   * Only endpoints previously registered under the same string form can be stopped. Otherwise the
   * call does nothing.
   */
  public void stopAcceptingOn(Endpoint ee) throws Exception {
    TcpEndpoint e = (TcpEndpoint) ee;
    Accepter accepter = (Accepter) accepters.get(e.toString());
    if (accepter != null) {
      accepter.shutdown();
    }
  }

  static class Accepter extends Thread {
    TcpEndpoint e;
    ServerSocket ssock;
    boolean die;

    /**
     * Closing the server socket makes a blocked `accept` throw, so `run` rechecks `die` and exits.
     */
    private void shutdown() {
      die = true;
      try {
        ssock.close();
      } catch (Exception x) {
        x.printStackTrace();
      }
    }

    final TcpTransport owner;

    public Accepter(TcpTransport transport) throws Exception {
      owner = transport;
      die = false;
      this.setName("TcpTransport$Accepter");
    }

    /**
     * Binds to `bindIp` when one is set and to all local addresses otherwise. A backlog of -1
     * leaves the queue length to the platform default.
     */
    public Accepter(TcpTransport transport, TcpEndpoint e) throws Exception {
      owner = transport;
      die = false;
      this.e = e;
      this.setName("TcpTransport$Accepter");
      this.setDaemon(true);
      if (Robustness.ALL_TCP_BINDS_FAIL) {
        throw new Exception("Robustness forcing all TCP binds to fail");
      }
      if (e.bindIp != null) {
        ssock = new ServerSocket(e.port, -1,
            InetAddress.getByName(e.bindIp));
      } else {
        ssock = new ServerSocket(e.port);
      }
      this.start();
    }

    /**
     * Each accepted socket gets its own PacketReader with no known peer, so that reader performs
     * the incoming handshake.
     */
    public void run() {
      Socket sock;
      int count = 0;
      long lastError = 0;
      InfiniteLoop il = new InfiniteLoop();
      while (!die) {
        il.LOOP();
        try {
          sock = ssock.accept();
          count++;
          if (NodeLink.VERBOSE_SOCKETS) {
            System.out.println("New incoming TCP connection (no " + count
                + ") from " + sock.getRemoteSocketAddress());
          }
          PacketReader r = new PacketReader(owner, sock, this.e, null);
          r.start();
          lastError = 0;
        } catch (Exception e) {
          e.printStackTrace();
          try {
            // The first failure never sleeps, because `lastError` starts at 0. A second failure
            // within 500 ms of the previous one sleeps 1500 ms, and any successful accept clears
            // the timer.
            if (System.currentTimeMillis() - lastError < 500) {
              Thread.sleep(1500); // back off when accept keeps failing
            }
          } catch (Exception e1) {
          }
          lastError = System.currentTimeMillis();
        }
      }
    }
  }

  static class PacketReader extends Thread {
    Socket sock;
    TcpEndpoint e;
    String fromnode;
    final TcpTransport owner;

    /**
     * A non-null node means a socket this side dialed, whose peer is already known. In that case
     * the reader skips the handshake and goes straight to reading packets.
     */
    public PacketReader(TcpTransport transport, Socket sock, TcpEndpoint e,
        Node node) {
      owner = transport;
      this.setName("TcpTransport$PacketReader");
      this.sock = sock;
      this.e = e;
      if (node != null) {
        fromnode = node.getUID();
      } else {
        fromnode = null;
      }
      this.setDaemon(true);
      this.setPriority(Thread.MAX_PRIORITY);
    }

    public void run() {
      byte[] dat;
      try {
        InputStream in = sock.getInputStream();

        // Only accepted sockets reach this check; they must begin with the 4-byte magic followed
        // by the sender's UID string.
        if (fromnode == null) {
          int magic = DataUtils.readInt(sock.getInputStream());
          if (magic != MAGIC_NODELINK) {

            // let's see whether it's an SSL passthru?

            TcpSocketHandler handler = e.getAlternateSocketHandler();
            if (handler == null) {
              throw new Exception(
                  "Incoming socket not a nodelink socket and no alternate socket handler registered");
            } else {
              // If the alternate handler claims the socket, this reader stops and leaves the
              // socket to the handler.
              boolean handled = handler.incomingSocket(magic, sock);
              if (handled) {
                return;
              }
            }

            SslToTcp.startListening();
            // The four bytes already consumed as "magic" are packed back into a buffer and handed
            // over with the socket. The mapped socket must then yield the real magic.
            byte[] buf = new byte[4];
            ByteArrayUtils.writeInt(buf, 0, magic);
            sock = SslToTcp.mapTcpToSsl(sock, buf);
            in = sock.getInputStream();
            magic = DataUtils.readInt(in);
            if (magic != MAGIC_NODELINK) {
              throw new Exception(
                  "Incoming secure socket not a nodelink socket");
            }

          }

          // Reads the peer's UID, accepting at most 100000 units, as written by `writeString` on
          // the connecting side.
          fromnode = DataUtils.readNString(in, 100000);
          synchronized (owner.getSocketLock(fromnode)) {
            // we got a real socket, switch main sock to this one...
            synchronized (owner.socks_LOCK) {
              // Replaces any earlier socket for this peer with the new one. When no earlier socket
              // exists, the close fails on null and the empty catch ignores it.
              Socket oldsock = (Socket) owner.socks.get(fromnode);
              try {
                oldsock.close();
              } catch (Exception e) {
              }
              OutputStream out;
              out = new BufferedOutputStream(sock.getOutputStream());
              owner.socks.put(fromnode, sock);
              owner.outs.put(fromnode, out);
              // Records this endpoint as the peer's address, so later sends to that node use the
              // socket just installed.
              owner.mynode.setRemoteNodeAddress(new Node(fromnode), e, owner);
            }
          }
        }

        in = new BufferedInputStream(in);
        while (true) {
          // Each packet is read whole, with a size limit of 10000000, and passed to the node
          // together with the sender's UID. The loop ends only when a read or `processPacket`
          // throws.
          dat = DataUtils.readNBytes(in, 10000000);
          if (FAIL_ON_NO_DATA)
            e.lastReceivedData = System.currentTimeMillis();
          owner.mynode.processPacket(dat, fromnode);

        }
      } catch (Exception e) {
        try {
          sock.close();
        } catch (Exception e1) {
        }
        ;
        // a client reconnects at once (unless a newer socket has taken this one's
        // place), as the server side can only wait for it
        synchronized (owner.socks_LOCK) {
          Socket current = (Socket) owner.socks.get(fromnode);
          // Returns without reconnecting when this socket has already been superseded, or when
          // this side is the server. Otherwise the socket's entry is removed, so the send below
          // finds no socket and dials again.
          if (this.e.isServerEndpoint() || (current != null && current != sock)) {
            return;
          }
          owner.socks.remove(fromnode);
        }
        try {
          // an empty packet: conversation 0, no data, no out of band data
          owner.sendPacketTo(new Node(fromnode), this.e, new byte[9], false);
        } catch (Exception e1) {
        }
      }
    }
  }
}
