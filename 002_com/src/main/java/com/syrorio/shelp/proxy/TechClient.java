/*
 * Opens a technician session to a server over a NodeLink and wraps the request types the
 * technician tools use. The constructor checks the protocol build date, agrees a Blowfish session
 * key by sending a client key under the server's RSA key, logs in, and then splits the link with
 * multiplexer streams. Channel 0 carries encrypted request/reply transactions, channel 1 carries
 * server notifications read by the Notifier thread, and channel 2 is handed to callers. Each
 * public request builds a typed Message, sends it through doTransaction and reads the reply by
 * position, while startClient launches a separate JVM with the session details.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.BuildDateUtil;
import com.syrorio.ServerManagement;
import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.utils.ProxyUtil;
import com.syrorio.sdesktop.SimpleDesktop;
import com.syrorio.shelp.applet.properties.StaticProperties;
import com.syrorio.shelp.tech.TechHelpUi;
import com.syrorio.shelp.util.CacheDirUtil;
import com.syrorio.shelp.util.ChainedLinkStatusListener;
import com.syrorio.shelp.util.EncodedArgs;
import com.syrorio.shelp.util.SHelpNodelinkConnector;
import com.syrorio.shelp.util.Secure;
import com.syrorio.shelp.util.security.SecurityUtil;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.ProcessPrinter;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.VMFork;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.message.BasicMTTransactionClient;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.message.MessageUtils;
import com.syrorio.utils.multiplex.MultiplexerInputStream;
import com.syrorio.utils.multiplex.MultiplexerOutputStream;
import com.syrorio.utils.rsa.RSAEncryptor;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.ResourceBundle;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

public class TechClient implements PC {
  /**
   * Transaction client on multiplexer channel 0; it is only assigned near the end of the
   * constructor, after both threads have started.
   */
  BasicMTTransactionClient client;
  MultiplexerOutputStream mxout;
  MultiplexerInputStream mxin;
  Notifier notifier;
  Poller poller;
  /**
   * Receives callbacks from both the Notifier and the Poller threads, which call it without a null
   * check.
   */
  TechClientListener listener;
  /**
   * Set from the name the server returns after login; setMyDefaultName can replace it later.
   */
  String techname;

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  String username;
  String host;
  String group;
  int port;
  /**
   * Sent at login, passed to forked JVMs by startClient, and replaced by storeServerConfiguration.
   */
  String password;
  NodeLink sock;
  String langfilename;
  ResourceBundle lang;

  /**
   * Same as the full constructor, with no link status listener passed to the connector.
   */
  public TechClient(String langfilename, ResourceBundle lang, String host, int port,
      String username, String password, String group, boolean inSession, TechClientListener listener) throws Exception {
    this(langfilename, lang, host, port, username, password, group, inSession, listener, null);
  }

  /**
   * Each step reads what the server wrote for the step before, so the handshake order cannot
   * change. Any failure before login stops the link and throws, so a half-connected instance is
   * never returned.
   */
  public TechClient(String langfilename, ResourceBundle lang, String host, int port,
      String username, String password, String group, boolean inSession, TechClientListener listener, NodeLinkStatusListener status) throws Exception {
    this.langfilename = langfilename;
    this.lang = lang;
    this.host = host;
    this.port = port;
    this.group = group;
    this.username = username;
    this.password = password;
    this.listener = listener;
    Debugger.info("Connecting to " + host + ":" + port);
    this.sock = SHelpNodelinkConnector.getConnection(host, port, status);
    System.out.println("Connection OK, sending protocol version");
    // Both sides exchange the build date as a long. A different echoed value, or a failed read,
    // reaches the catch below, which closes the link and reports an incompatible server.
    StreamUtils.writeLong(sock.getOutputStream(), com.syrorio.BuildDateUtil.getTechMagicBuildDate());
    sock.getOutputStream().flush();
    InputStream in = sock.getInputStream();
    try {
      if (com.syrorio.BuildDateUtil.getTechMagicBuildDate() != StreamUtils.readLong(in)) {
        throw new Exception();
      }
    } catch (Exception e) {
      sock.stop();
      throw new IOException("server does not appear to be a SimpleHelp server or is an incompatible version");
    }
    System.out.println("Protocol version OK, setting up encryption");
    // The server's RSA public key arrives as two UTF-8 strings, each read with a limit of 50000
    // passed to readNStringUTF8.
    String theirpub[] = new String[2];
    theirpub[0] = StreamUtils.readNStringUTF8(sock.getInputStream(), 50000);
    theirpub[1] = StreamUtils.readNStringUTF8(sock.getInputStream(), 50000);
    RSAEncryptor rsa_enc = SecurityUtil.getRSAEncryptor(theirpub);
    // The client key is sent encrypted under the server's RSA key. The server answers with a new
    // key encrypted under the client key, and that decrypted key becomes the session key.
    byte[] bkey = SecurityUtil.generateSymmetricKey();
    Blowfish bfish = new Blowfish();
    bfish.init(bkey);
    StreamUtils.writeBytes(sock.getOutputStream(), rsa_enc.encrypt(bkey));
    sock.getOutputStream().flush();
    byte[] enckey = StreamUtils.readNBytes(sock.getInputStream(), 50000);
    byte[] newkey = bfish.decryptSecure(enckey, 0, true);
    bfish = new Blowfish();
    bfish.init(newkey);
    Message m = new Message();
    // Field order is username, password, group. Prefixing "" turns a null username into the text
    // "null" rather than a null element.
    m.append("" + username); //login
    m.append(password); //password for that login
    m.append(group);
    SecurityUtil.writeMessage(sock.getOutputStream(), m, bfish);
    // Only the value 1 counts as a successful login; any other value stops the link.
    int success = StreamUtils.readInt(sock.getInputStream());
    if (success != 1) {
      sock.stop();
      throw new Exception("Login failed - incorrect technician login password");
    }
    this.techname = StreamUtils.readNStringUTF8(sock.getInputStream(), 10000);
    // After login the raw streams are wrapped only once: channel 0 for transactions, 1 for
    // notifications, 2 for getConnected streams.
    this.mxout = new MultiplexerOutputStream(sock.getOutputStream());
    this.mxin = new MultiplexerInputStream(sock.getInputStream());
    (this.notifier = new Notifier(this, this.mxin.getInputStream((short) 1))).start();
    (this.poller = new Poller(this)).start();
    // Session key from the handshake, used by doTransaction for every later request.
    this.trans_BFISH = bfish;
    this.client = new BasicMTTransactionClient(this.mxin.getInputStream((short) 0),
        this.mxout.getOutputStream((short) 0));
    // A property fetch failure is only printed, so the session still opens with whatever
    // StaticProperties already held.
    try {
      fetchProperties(inSession);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  public String getMyDefaultName() {
    return this.techname;
  }

  /**
   * Null or blank names are ignored and the current name is kept.
   */
  public void setMyDefaultName(String name) {
    if (name == null)
      return;
    if (name.trim().length() == 0)
      return;
    this.techname = name;
  }

  /**
   * Registers the listener for link status and, wrapped with the localized CUSTOMER_LINK_DOWN
   * text, for out-of-band events. It behaves the same as addLinkStatusListener, so calling both
   * registers the listener twice.
   */
  public void setLinkStatusListener(NodeLinkStatusListener status) {
    sock.addLinkStatusListener(status);
    sock.addOutOfBandListener(new ChainedLinkStatusListener(status, SimpleDesktop.DEFLANG.getString("CUSTOMER_LINK_DOWN")));
  }

  public void addLinkStatusListener(NodeLinkStatusListener status) {
    sock.addLinkStatusListener(status);
    sock.addOutOfBandListener(new ChainedLinkStatusListener(status, SimpleDesktop.DEFLANG.getString("CUSTOMER_LINK_DOWN")));
  }

  /**
   * Held across encrypt, send, receive and decrypt, so concurrent callers on channel 0 take turns.
   */
  Object trans_LOCK = new Object();
  Blowfish trans_BFISH;

  /**
   * Reply types: 1 is returned; -1 uses element 0 as a resource key and falls back to a generic
   * text when the key is absent or the lookup throws; -2 means unimplemented; -3 carries its own
   * text in element 0. Any other type also throws, so callers only ever see type 1. Example: a -1
   * reply holding a key not in lang makes getString throw, which is swallowed, and "Error
   * processing this request" is thrown.
   */
  private Message doTransaction(Message m) throws Exception {
    Message orig = m;
    synchronized (this.trans_LOCK) {
      m = this.client.doTransaction(SecurityUtil.encryptMessage(m, this.trans_BFISH));
      m = SecurityUtil.decryptMessage(m, this.trans_BFISH);
    }
    if (m.getType() == -1) {
      String msg = "Error processing this request";
      if ((m.length() > 0) && (m.get(0) instanceof String)) {
        String key = (String) m.get(0);
        String value = null;
        try {
          value = this.lang.getString(key);
          if (value != null)
            msg = value;
        } catch (Throwable e) {
        }
      }
      System.out.println("TechClient: ERROR " + m + " returned for " + orig);
      throw new Exception(msg);
    }
    if (m.getType() == -2) {
      throw new Exception("Unimplemented request");
    }
    if (m.getType() == -3) {
      throw new Exception((String) m.get(0));
    }
    if (m.getType() != 1)
      throw new Exception("Unknown transaction failure " + m.getType());
    return m;
  }

  /**
   * Wraps the inner request in a type 29000 message after the mini session id, and returns element
   * 0 of the reply as the inner reply.
   */
  Message doMiniClientTransaction(Message msg, String miniSessionID)
    throws Exception {
    Message m = new Message(29000);
    m.append(miniSessionID);
    m.append(msg);
    m = doTransaction(m);
    return (Message) m.get(0);
  }

  /**
   * Reply element 0 is the mini session id and element 1 the service version, both passed to the
   * new MiniClient.
   */
  public MiniClient startMiniSession(String sgname)
    throws Exception {
    Message m = new Message(28000);
    m.append(sgname);
    m = doTransaction(m);
    String miniSessionID = (String) m.get(0);
    String sgServiceVersion = (String) m.get(1);
    return new MiniClient(this, miniSessionID, sgServiceVersion);
  }

  /**
   * Wire order differs from the parameter order: auth goes between ssl and the username. A false
   * result throws with element 1 as its text, so the method only ever returns true.
   */
  public boolean testEmail(String emailHost, String emailPort, boolean tls,
      boolean ssl, String emailUsername, String emailPassword,
      String fromEmail, String emailAddy, boolean auth) throws Exception {
    Message m = new Message(32000);
    m.append(emailHost);
    m.append(emailPort);
    m.append(tls);
    m.append(ssl);
    m.append(auth);
    m.append(emailUsername);
    m.append(emailPassword);
    m.append(fromEmail);
    m.append(emailAddy);
    m = doTransaction(m);
    boolean success = ((Boolean) m.get(0)).booleanValue();
    if (!success) {
      String message = (String) m.get(1);
      throw new Exception(message);
    }
    return true;
  }

  /**
   * Reply layout is [Boolean success, Integer count, count entries]. Example: [true, 2, a, b]
   * gives [a, b]. On failure element 1 is the message when present, otherwise "Unknown".
   */
  public ArrayList testLDAPSearch(LDAPProperties ldapProperties)
      throws Exception {
    Message m = new Message(34000);
    m.append(ldapProperties.baseDN);
    m.append(ldapProperties.filter);
    m = doTransaction(m);
    ArrayList result = new ArrayList();
    boolean success = ((Boolean) m.get(0)).booleanValue();
    if (!success) {
      String message = "Unknown";
      if (m.length() > 1) {
        message = (String) m.get(1);
      }
      throw new Exception(message);
    }
    int count = ((Integer) m.get(1)).intValue();
    for (int i = 0; i < count; i++) {
      result.add(m.get(i + 2));
    }
    return result;
  }

  public boolean testLDAPLogin(String username, String password, LDAPProperties ldapProperties)
      throws Exception {
    // success and value are reply indexes, not results.
    final int success = 0;
    final int value = 1;
    Message m = new Message(35000);
    m.append(ldapProperties.baseDN);
    m.append(ldapProperties.filter);
    m.append(username);
    m.append(password);
    m = doTransaction(m);
    boolean _success = ((Boolean) m.get(success)).booleanValue();
    if (!_success) {
      // Used when the server reports failure without a message element.
      String message = "Authentication Failed.";
      if (m.length() > 1) {
        message = (String) m.get(value);
      }
      throw new Exception(message);
    }
    return true;
  }

  /**
   * Same reply layout as testLDAPLogin, with "Unknown" as the fallback failure text.
   */
  public boolean testLDAPConnectSoServer(String ldapHost, String ldapPort,
                                         String authentication, boolean ssl,
                                         String trustKey, String ldapUsername,
                                         String ldapPassword) throws Exception {
    final int success = 0;
    final int value = 1;
    Message m = new Message(33000);
    m.append(ldapHost);
    m.append(ldapPort);
    m.append(authentication);
    m.append(ssl);
    m.append(trustKey);
    m.append(ldapUsername);
    m.append(ldapPassword);
    m = doTransaction(m);
    boolean _success = ((Boolean) m.get(success)).booleanValue();
    if (!_success) {
      String message = "Unknown";
      if (m.length() > 1) {
        message = (String) m.get(value);
      }
      throw new Exception(message);
    }
    return true;
  }

  /**
   * Reply elements 0 to 2 are serialized property blobs (tech UI, session, server) and 3 to 5 are
   * Boolean permission flags. An empty reply leaves StaticProperties untouched.
   */
  private void fetchProperties(boolean inSession) throws Exception {
    Message m = new Message(16000);
    m = doTransaction(m);
    if (m.length() > 0) {
      byte techui[] = (byte[]) m.get(0);
      byte session[] = (byte[]) m.get(1);
      byte server[] = (byte[]) m.get(2);
      // In a session, session properties become the current values, tech UI properties the
      // defaults, and server properties are appended to those defaults, so values fall back in
      // that order.
      if (inSession) {
        // support property inheritance
        if ((session != null) && (session.length > 0)) {
          StaticProperties.reinitFrom(session);
        }
        if ((techui != null) && (techui.length > 0)) {
          StaticProperties.reinitDefaultsFrom(techui);
        }
        if ((server != null) && (server.length > 0)) {
          StaticProperties.appendToDefaults(server);
        }
        StaticProperties.setRemoteStore(this.sock, StaticProperties.PROPS_PREFIX_SESSION);
      } else {
        // support property inheritance
        if ((techui != null) && (techui.length > 0)) {
          StaticProperties.reinitFrom(techui);
        }
        // Outside a session, tech UI properties are current and defaults are reinitialised from
        // null; the remote store prefix matches the layer being edited.
        StaticProperties.reinitDefaultsFrom(null);
        StaticProperties.setRemoteStore(this.sock, StaticProperties.PROPS_PREFIX_TECHUI);
      }
      StaticProperties.FINAL_CAN_INSTALL_SG = (Boolean) m.get(3);
      StaticProperties.FINAL_CAN_SG = (Boolean) m.get(4);
      StaticProperties.FINAL_CAN_SH = (Boolean) m.get(5);
    }
  }

  /**
   * A null argument skips that half of the reply, and an empty reply leaves both untouched.
   */
  public void fetchServerConfiguration(ServerConfig serverConfig, ArrayList licenseList) throws Exception {
    Message m = new Message(17000);
    m = doTransaction(m);
    if (m.length() > 0) {
      Message server = (Message) m.get(0);
      Message license = (Message) m.get(1);
      if (serverConfig != null)
        serverConfig.fromMessage(server, false);
      if (licenseList != null)
        LicenseConfig.fromMessage(license, licenseList);
    }
  }

  public void storeServerConfiguration(ServerConfig serverConfig) throws Exception {
    Message m = new Message(19000);
    serverConfig.saveToMessage(m, false);
    m = doTransaction(m);
    // Keeps the cached password in step with the new server password, so later startClient forks
    // pass the new one.
    this.password = serverConfig.serverPassword;
  }

  public boolean putServerLicense(String licenseData) throws Exception {
    // doTransaction throws on any reply type other than 1.
    Message m = new Message(18000);
    m.append(licenseData);
    m = doTransaction(m);
    if (m.getType() == 1)
      return true;
    return false;
  }

  /**
   * Returns null when the reply is empty, when decoding throws, or when ImageIO finds no reader
   * for the bytes and itself returns null.
   */
  public BufferedImage fetchSplashLogo() throws Exception {
    Message m = new Message(21000);
    m = doTransaction(m);
    if (m.length() > 0) {
      byte img[] = (byte[]) m.get(0);
      ByteArrayInputStream bin = new ByteArrayInputStream(img);
      try {
        BufferedImage image = ImageIO.read(bin);
        return image;
      } catch (Throwable t) {
        t.printStackTrace();
        return null;
      }
    }
    return null;
  }

  public String fetchServerLog() throws Exception {
    Message m = new Message(20000);
    m = doTransaction(m);
    if (m.length() > 0) {
      // The log arrives gzip-compressed and is decompressed here before being read as one string.
      byte serverlogz[] = (byte[]) m.get(0);
      InputStream in = new BufferedInputStream(new GZIPInputStream(
          new ByteArrayInputStream(serverlogz)));
      return StreamUtils.readAllAsStringISO88951(in);
    }
    return null;
  }

  public void updateServerManagement() throws Exception {
    Message m = new Message(7000);
    m = doTransaction(m);
    // N is incremented before get runs, so the second flag is always read from index 1 even when
    // the first read fails. A missing or non-Boolean element leaves that flag at its previous
    // value.
    int N = 0;
    try {
      ServerManagement.SIMPLEHELP = ((Boolean) m.get(N++)).booleanValue();
    } catch (Exception e) {
    }
    try {
      ServerManagement.SIMPLEGATEWAY = ((Boolean) m.get(N++)).booleanValue();
    } catch (Exception e) {
    }
  }

  /**
   * These four list requests differ only in the message type passed to getGeneralList.
   */
  public GeneralInfo[] getAdvancedCustomerList() throws Exception {
    return getGeneralList(12000);
  }

  public GeneralInfo[] getAdvancedMachinesList() throws Exception {
    return getGeneralList(13000);
  }

  public GeneralInfo[] getAdvancedConnectedList() throws Exception {
    return getGeneralList(14000);
  }

  public GeneralInfo[] getAdvancedSgConnectedList() throws Exception {
    return getGeneralList(15000);
  }

  /**
   * Each reply element is a nested Message holding one entry. Placeholder words in its name are
   * then swapped for localized text, for example "WAITING_FOR 3 MINUTES" becomes the translated
   * phrase. A key missing from lang makes getString throw and fails the whole list.
   */
  private GeneralInfo[] getGeneralList(int MSG_TYPE) throws Exception {
    Message m = new Message(MSG_TYPE);
    m = doTransaction(m);
    GeneralInfo[] info = new GeneralInfo[m.length()];
    for (int i = 0; i < info.length; i++) {
      Message gi = (Message) m.get(i);
      info[i] = new GeneralInfo();
      info[i].fromMessage(gi);
      info[i].name = info[i].name.replaceAll("WAITING_FOR", this.lang.getString("WAITING_FOR"));
      info[i].name = info[i].name.replaceAll("QUEUED_FOR", this.lang.getString("QUEUED_FOR"));
      info[i].name = info[i].name.replaceAll("IN_SESSION_FOR", this.lang.getString("IN_SESSION_FOR"));
      info[i].name = info[i].name.replaceAll("SECONDS", this.lang.getString("SECONDS"));
      info[i].name = info[i].name.replaceAll("MINUTES", this.lang.getString("MINUTES"));
      info[i].name = info[i].name.replaceAll("HOURS", this.lang.getString("HOURS"));
      info[i].name = info[i].name.replaceAll("DAYS", this.lang.getString("DAYS"));
      info[i].name = info[i].name.replaceAll("MONTHS", this.lang.getString("MONTHS"));
      // the plural must be replaced before its singular prefix
      info[i].name = info[i].name.replaceAll("YEARS", this.lang.getString("YEARS"));
      info[i].name = info[i].name.replaceAll("YEAR", this.lang.getString("YEAR"));
    }
    return info;
  }

  /**
   * Orders strings with their "[ID:" … "ID] " segment removed. Example: "Bob [ID:42:ID] x"
   * compares as "Bob x". Strings without both markers are compared unchanged.
   */
  private class NoIdComparator implements Comparator {

    public int compare(Object o1, Object o2) {
      String s1 = (String) o1;
      String s2 = (String) o2;
      return chopId(s1).compareTo(chopId(s2));
    }

    private String chopId(String value) {
      if (value != null) {
        String val = value;
        int begin = val.indexOf("[ID:");
        // The search for the end marker starts at begin; the begin check below keeps a -1 start
        // from being used.
        int end = val.indexOf("ID] ", begin);
        if ((begin != -1) && (end != -1))
          value = val.substring(0, begin) + val.substring(end + 4);
      }
      return value;
    }
  }

  /**
   * Each id is appended in order as its own element, and the reply content is not used; a failure
   * surfaces as the exception from doTransaction.
   */
  public void updateMachines(String s[]) throws Exception {
    Debugger.info("Requesting update of machines:");
    Message m = new Message(23000);
    for (int i = 0; i < s.length; i++) {
      m.append(s[i]);
      System.out.println("  " + s[i]);
    }
    doTransaction(m);
    Debugger.info("Requested updates of machines");
  }

  /**
   * Same layout as updateMachines, under type 24000.
   */
  public void stopAndDisableMachine(String s[]) throws Exception {
    Debugger.info("Requesting stop and disable of machines:");
    Message m = new Message(24000);
    for (int i = 0; i < s.length; i++) {
      m.append(s[i]);
      System.out.println("  " + s[i]);
    }
    doTransaction(m);
    Debugger.info("Requested stop and disable of machines");
  }

  /**
   * Customer strings are cut just after the first ":ID]", for example "Alice [ID:7:ID] waiting"
   * becomes "Alice [ID:7:ID]". Machine strings are sent whole under type 8000 instead of 2000.
   * Without ":ID]", indexOf returns -1 and only the first three characters are kept.
   */
  public void connect(String s, boolean isMachine, boolean retry) throws Exception {
    Debugger.info("Requesting connection to " + s);
    if (!isMachine) {
      s = s.substring(0, s.indexOf(":ID]") + 4);
    }
    Debugger.info("Shortened connection request to " + s);
    Message m = new Message(2000);
    if (isMachine) {
      m = new Message(8000);
    }
    m.append(s);
    m.append(retry);
    doTransaction(m);
    Debugger.info("Requested connection to customer " + s);
  }

  /**
   * Errors from stopping the link are ignored. Once the Notifier's read fails it ends, and the
   * Poller then leaves its loop after its next wake.
   */
  public void disconnect() {
    try {
      sock.stop();
    } catch (Throwable e) {
    }
  }

  public NodeLink getConnectedSocket() {
    return this.sock;
  }

  /**
   * Channel 2 of the multiplexer, separate from transactions and notifications.
   */
  public OutputStream getConnectedOutputStream() {
    return this.mxout.getOutputStream((short) 2);
  }

  public InputStream getConnectedInputStream() {
    return this.mxin.getInputStream((short) 2);
  }

  /**
   * Uses the same ":ID]" cut as connect for customers.
   */
  public void kickUser(String s) throws Exception {
    s = s.substring(0, s.indexOf(":ID]") + 4);
    Message m = new Message(3000);
    m.append(s);
    doTransaction(m);
    Debugger.info("Requested kick customer " + s);
  }

  /**
   * Same cut as kickUser, sent as type 5000.
   */
  public void killLiveConnection(String s) throws Exception {
    s = s.substring(0, s.indexOf(":ID]") + 4);
    Message m = new Message(5000);
    m.append(s);
    doTransaction(m);
    Debugger.info("Requested kill connection " + s);
  }

  /**
   * Same cut as kickUser, sent as type 10000.
   */
  public void killLiveSgConnection(String s) throws Exception {
    s = s.substring(0, s.indexOf(":ID]") + 4);
    Message m = new Message(10000);
    m.append(s);
    doTransaction(m);
    Debugger.info("Requested kill connection " + s);
  }

  static Object LOCK = new Object();

  /**
   * A NullPointerException during detection, which also covers detectProxy returning null, is
   * treated as no proxy. Other detection failures are printed, and in both cases proxyInfo stays
   * null so no proxy arguments are added.
   */
  public void startClient(String id, boolean isMachine, boolean retry) throws Exception {
    String proxyInfo[] = null;
    try {
      proxyInfo = ProxyUtil.detectProxy(new URL("http://" + host + ":" + port + "/"));
      System.out.println("Proxy Host: " + proxyInfo[0]);
      System.out.println("Proxy Port: " + proxyInfo[1]);
    } catch (NullPointerException t) {
      System.out.println("No proxy detected");
    } catch (Throwable t) {
      System.out.println("Failed to detect proxy: " + t);
      t.printStackTrace();
    }
    String langfile = CacheDirUtil.getCacheDir() + File.separator
        + this.langfilename + ".txt";
    // A null or blank username or tech name is sent as the literal "null", so every argument keeps
    // its position.
    String safeuname = this.username;
    String safetechname = getMyDefaultName();
    if (safeuname == null)
      safeuname = "null";
    else if (safeuname.trim().length() == 0)
      safeuname = "null";
    if (safetechname == null)
      safetechname = "null";
    else if (safetechname.trim().length() == 0)
      safetechname = "null";
    VMFork fork = null;
    // All four branches pass the same encoded argument order: language file, isMachine, host,
    // port, username, password, id, tech name, SH_RETRY=, GROUP=, then proxy host and port when
    // detected. The secure-jar branch runs SecureRunner1 with the TechHelpUi class name first; the
    // other branch runs TechHelpUi directly.
    if (Secure.isSecureJar()) {
      if (proxyInfo == null)
        fork = new VMFork("SecureRunner1", new String[]{
            TechHelpUi.class.getName(),
            EncodedArgs.encodeArgs(new String[]{
            langfile,
            "" + isMachine,
            this.host,
            "" + this.port,
            safeuname,
            this.password,
            id,
            safetechname,
            "SH_RETRY=" + Boolean.toString(retry),
            "GROUP=" + this.group
        })
      });
      else
        fork = new VMFork("SecureRunner1", new String[]{
            TechHelpUi.class.getName(),
            EncodedArgs.encodeArgs(new String[]{
            langfile,
            "" + isMachine,
            this.host,
            "" + this.port,
            safeuname,
            this.password,
            id,
            safetechname,
            "SH_RETRY=" + Boolean.toString(retry),
            "GROUP=" + this.group,
            proxyInfo[0],
            proxyInfo[1]
        })
      });
    } else {
      if (proxyInfo == null)
        fork = new VMFork(TechHelpUi.class.getName(), new String[]{
            EncodedArgs.encodeArgs(new String[]{
            langfile,
            "" + isMachine,
            this.host,
            "" + this.port,
            safeuname,
            this.password,
            id,
            safetechname,
            "SH_RETRY=" + Boolean.toString(retry),
            "GROUP=" + this.group
        })
      });
      else
        fork = new VMFork(TechHelpUi.class.getName(), new String[]{
            EncodedArgs.encodeArgs(new String[]{
            langfile,
            "" + isMachine,
            this.host,
            "" + this.port,
            safeuname,
            this.password,
            id,
            safetechname,
            "SH_RETRY=" + Boolean.toString(retry),
            "GROUP=" + this.group,
            proxyInfo[0],
            proxyInfo[1]
        })
      });
      // Only this branch sets the classpath to the two jars in the cache directory and makes that
      // directory the working directory.
      String dir = CacheDirUtil.getCacheDir();
      File jarpath = new File(dir + "/shelpapplet.jar");
      File lnfpath = new File(dir + "/liquidlnf.jar");
      fork.setBaseClasspath(new String[]{jarpath.getAbsolutePath(), lnfpath.getAbsolutePath()});
      fork.setWorkingDir(new File(dir));
    }
    // Max heap is 128 MB; on macOS the dock name is also set to the localized title.
    String techTitle = SimpleDesktop.DEFLANG.getString("TAPPLET_TECH_TITLE");
    if (isMacOS()) {
      fork.setVMSpecificArgs(new String[]{"-Xmx128m", "-Xdock:name=" + techTitle});
    } else {
      fork.setVMSpecificArgs(new String[]{"-Xmx128m"});
    }
    System.out.println("Forking, running:\n" + fork);
    // The child's output is copied to this process's stdout and stderr, and the method returns
    // without waiting for the child.
    Process p = fork.fork();
    new ProcessPrinter(p, System.out, System.err);
  }

  /**
   * Case-insensitive match on "macos", "darwin" or "mac os"; for example "Mac OS X" lowers to "mac
   * os x" and matches.
   */
  private static boolean isMacOS() {
    String lcos = System.getProperty("os.name").toLowerCase();
    if ((lcos.indexOf("macos") == -1) && (lcos.indexOf("darwin") == -1)
        && (lcos.indexOf("mac os") == -1)) {
      return false;
    }
    return true;
  }

  /**
   * Refreshes the three lists every ten seconds whether or not the server sent a notification. The
   * Notifier check comes before the sleep, so one more round of callbacks can fire after the
   * Notifier has ended.
   */
  static class Poller extends Thread {

    final TechClient techClient;

    Poller(TechClient techClient) {
      this.techClient = techClient;
    }

    public void run() {
      while (this.techClient.notifier.isAlive()) {
        try {
          Thread.sleep(10000);
        } catch (Exception e) {
        }
        this.techClient.listener.customerListChanged();
        this.techClient.listener.liveListChanged();
        this.techClient.listener.machineListChanged();
      }
    }
  }

  /**
   * Reads channel 1 until any exception: type 10001000 means the customer list changed, 10002000
   * carries a warning text in element 0, and 10003000 means the live list changed. Other types are
   * ignored, and one bad message, including a cast failure, ends the thread for good.
   */
  static class Notifier extends Thread {

    InputStream in;
    final TechClient techClient;

    public Notifier(TechClient techClient, InputStream in) {
      this.techClient = techClient;
      this.in = in;
    }

    public void run() {
      while (true) {
        try {
          Message m = MessageUtils.readMessage(this.in);
          int type = m.getType();
          if (type == 10001000) {
            this.techClient.listener.customerListChanged();
          } else if (type == 10002000) {
            this.techClient.listener.setWarningMessage((String) m.get(0));
          } else if (type == 10003000) {
            this.techClient.listener.liveListChanged();
          }
        } catch (Exception e) {
          e.printStackTrace();
          System.out.println("Tech Client Notifier thread finished");
          return;
        }
      }
    }
  }
}
