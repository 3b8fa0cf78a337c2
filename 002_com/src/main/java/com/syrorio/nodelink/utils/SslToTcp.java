package com.syrorio.nodelink.utils;

import com.syrorio.nodelink.http.DefaultHttpClientFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SslToTcp
{                          
    static ServerSocket ssock;
    static int port;
    static Object LOCK = new Object();
    static IOException bindFail;
    
    static ArrayList sslrefs = new ArrayList();
    
    private static int test_port = 5510;
    private static boolean test_loop = false;
    
    private static final boolean VERBOSE_SSL_PROXY = false;
    private static final boolean VERBOSE_MARKER = false;
    private static final boolean GRAB_UNDERLYING_TCP_SOCKETS = true;
    
    
    
    public static void main(String args[]) throws Exception
    {
        startListening();
        // --- TEST THE CLIENT (by patching an http connection)
        new DefaultHttpClientFactory();
        
        // --- TEST THE SERVER
        ServerSocket tcpServ = new ServerSocket(test_port);
        System.out.println("TCP listening on port " + test_port);
        
        int N = 1;
        Socket ssl;
        do
        {
            new TestThread().start();
            System.out.println("SSL listening on port " + port);
            
            Socket tcp = tcpServ.accept();
            System.out.println("Server got TCP socket, mapping to SSL now");
            byte[] first = DataUtils.readBytes(tcp.getInputStream(), 4);
            ssl = mapTcpToSsl(tcp, first);
            System.out.println("Server was provided with socket: " + ssl);
            DataUtils.writeString(ssl.getOutputStream(), "This is the server side saying Hello!");
            ssl.getOutputStream().flush();
            System.out.println("Client told me: \"" + DataUtils.readNString(ssl.getInputStream(), 20000) + "\"");
            
            if (test_loop)
            {
                ssl.close();
                System.out.println("----------- ATTEMPT " + (N++) + " ------------");
            }
        }
        while (test_loop);
        
        while (true)
        {
            DataUtils.writeString(ssl.getOutputStream(), "This is the server side saying Hello!");
            ssl.getOutputStream().flush();
            System.out.println("Client told me: \"" + DataUtils.readNString(ssl.getInputStream(), 20000) + "\"");
            
            Thread.sleep(100);
        }
    }
    
    private static class TestThread extends Thread
    {
        public void run()
        {
            try
            {
                Socket ssl = createSslMappedTcpSocket("localhost", test_port);
                System.out.println("Client was provided with socket: " + ssl);
                OutputStream out = ssl.getOutputStream();
                InputStream in = ssl.getInputStream();
                while (true)
                {
                    DataUtils.writeString(out, "This is the client side saying YO!");
                    out.flush();
                    System.out.println("Server told me: \"" + DataUtils.readNString(in, 20000) + "\"");
                }
            }
            catch (Exception x)
            {
                if (!test_loop) x.printStackTrace();
                else System.out.println("Test thread exited (" + x + ")");
            }
        }
    }
    
    public static void startListening()
    {
        synchronized (LOCK)
        {
            if (ssock == null && bindFail == null)
            {
                try {setupSslAndHttpsToAcceptAllCerts();}
                catch (Exception x) {x.printStackTrace();}
                
                try {ssock = createSSLServerSocket(); port = ssock.getLocalPort();}
                catch (IOException x) {bindFail = x;}
            }
        }
    }
    
    // Pipes a TCP socket through a local connection to the SSL server socket
    private static class TcpPiper extends Thread
    {
        Socket tcp;
        byte[] send;
        
        DataTransferer d1;
        DataTransferer d2;
        
        public TcpPiper(Socket tcp, byte[] send)
        {
            this.tcp = tcp;
            this.send = send;
            
        }
        
        public void run()
        {
            try
            {
                Socket ssl = new Socket("localhost", port);
                
                OutputStream sslout = ssl.getOutputStream();
                InputStream sslin = ssl.getInputStream();
                OutputStream tcpout = tcp.getOutputStream();
                InputStream tcpin = tcp.getInputStream();
                
                sslout.write(send);
                sslout.flush();
                
                d1 = new DataTransferer(sslin, tcpout);
                d2 = new DataTransferer(tcpin, sslout);
                d1.start();
                d2.start();
            }
            catch (Exception e)
            {
                
            }
        }
    }
    
    private static class DataTransferer extends Thread
    {
        InputStream in;
        OutputStream out;
                
        boolean stop = false;
        
        
        public DataTransferer(InputStream in, OutputStream out)
        {
            this.in = new BufferedInputStream(in);
            this.out = new BufferedOutputStream(out);
        }
        
        public void run()
        {
            try
            {
                byte[] buf = new byte[100];
                int n = 0;
                while (n != -1 && !stop)
                {
                    n = in.read(buf, 0, buf.length);
                    if (stop) break;
                    if (n != -1)
                    {
                        out.write(buf, 0, n);
                        out.flush();
                    }
                }
                
                System.out.println("SSL data transferer completed");
            }
            catch (Exception x)
            {
                System.out.println("SSL data transferer exited");
            }
        }
    }
    
    private static class SocketsRef
    {
        Object conn;
        Object sslsock;
        WeakReference tcpsock;
    }
    
    
    
    public static Socket createSslMappedTcpSocket(String host, int port) throws IOException
    {
        try {setupSslAndHttpsToAcceptAllCerts();}
        catch (Exception x) {x.printStackTrace();}
        
        HttpsURLConnection conn = (HttpsURLConnection) new URL("https://" + host + ":" + port).openConnection();
        conn.setHostnameVerifier(trustAllHosts);
        IntrospectingSSLSocketFactory factory = new IntrospectingSSLSocketFactory(ssc.getSocketFactory());
        conn.setSSLSocketFactory(factory);
        conn.connect();
        
        // Reading something ensures the handshake has fully completed
        conn.getInputStream().read();
        
        Socket mysock = factory.latestSslSock;
        
        System.out.println("[SslTcpClient] Client got socket " + mysock);
        
        // Write magic string to let the server confirm we are READY
        writeMarker(mysock.getOutputStream());
        
        readUntilReady("[SslTcpClient] ", mysock.getInputStream());
        
        
        
        boolean flag = DataUtils.readBoolean(mysock.getInputStream());
        
        if (flag && GRAB_UNDERLYING_TCP_SOCKETS)
        {
            // Yes!! The server has now provided us with the raw
            // TCP socket to proxy
            
            SocketsRef ref = new SocketsRef();
            ref.conn = conn;
            ref.sslsock = factory.latestSslSock;
            ref.tcpsock = new WeakReference(factory.latestTcpSock);
            sslrefs.add(ref);
            
            // We then remove all references to ANY (previously created)
            // sockets which have been GC'd i.e. are now gone
            for (int i=0; i<sslrefs.size(); i++)
            {
                SocketsRef test = (SocketsRef) sslrefs.get(i);
                if (test.tcpsock.get() == null)
                {
                    sslrefs.remove(i);
                    i--;
                }
            }
            
            // Say thanks!!!
            DataUtils.writeBoolean(mysock.getOutputStream(), true);
            mysock.getOutputStream().flush();
            
            mysock = factory.latestTcpSock;
            readUntilReady("[SslTcpClient] ", mysock.getInputStream());
            
            writeCrud(mysock.getOutputStream());
            
            flag = DataUtils.readBoolean(mysock.getInputStream());
            
            writeMarker(mysock.getOutputStream());
            return mysock;
        }
        else
        {
            // ah well, we just remain using the SSL connection
            DataUtils.writeBoolean(mysock.getOutputStream(), true);
            mysock.getOutputStream().flush();
            return mysock;
        }
    }
    
    
    
    public static Socket mapTcpToSsl(Socket tcp, byte[] firstBytes) throws IOException
    {
        if (bindFail != null) throw bindFail;
        
        synchronized (LOCK)
        {
            // Buffer whatever is sent to us by the client on this tcp socket
            // in a separate thread, while we setup the SSL connection
            
            
            TcpPiper piper = new TcpPiper(tcp, firstBytes);
            piper.start();
            
            
            
            ssock.setSoTimeout(10000);
            Socket sslSock = ssock.accept();
            
            readHttpRequest(sslSock.getInputStream());
            sendFakeHttpResponse(sslSock.getOutputStream());
            
            System.out.println("[SslTcpServer] Server got socket " + sslSock);
            
            writeMarker(sslSock.getOutputStream());
            
            readUntilReady("[SslTcpServer] ", sslSock.getInputStream());
            
            
            // Say yes - i.e. you can have the TCP socket back!
            DataUtils.writeBoolean(sslSock.getOutputStream(), true);
            sslSock.getOutputStream().flush();
            
            
            // Wait for the client's thanks
            DataUtils.readBoolean(sslSock.getInputStream());
            
            try
            {
                piper.d1.stop = true;
                
                new CrudWriter(sslSock.getOutputStream()).start();
            }
            catch (Exception x)
            {
                System.err.println(x);
            }
            try
            {
                piper.d1.join();
            }
            catch (Exception x)
            {
                System.err.println(x);
            }
            
            try
            {
                piper.d2.stop = true;
            }
            catch (Exception x)
            {
                System.err.println(x);
            }
            
            
            
            // The marker is sent only from here; on receipt the client
            // reads until it knows its side has been cleared
            writeMarker(tcp.getOutputStream());
            
            try
            {
                piper.d2.join();
            }
            catch (Exception x)
            {
                System.err.println(x);
            }
            
            
            DataUtils.writeBoolean(tcp.getOutputStream(), false);
            tcp.getOutputStream().flush();
            
            readUntilReady("[SslTcpServer] ", tcp.getInputStream());
            
        }
        return tcp;
    }
    
    private static void readHttpRequest(InputStream in) throws IOException
    {
        String line = new String(DataUtils.readLine(in), "ASCII");
        while (line != null)
        {
            if (line.trim().length() == 0) break;
            line = new String(DataUtils.readLine(in), "ASCII");
        }
    }
    
    private static void sendFakeHttpResponse(OutputStream out) throws IOException
    {
        out.write("HTTP/1.1 200 OK\n".getBytes("ASCII"));
        out.write("Content-type: text/html\n".getBytes("ASCII"));
        out.write("Content-Length: 512\n".getBytes("ASCII"));
        for (int i=0; i<512; i++)
        {
            if (i % 2 == 0) out.write('.');
            else            out.write(' ');
            if (i % 100 == 0) out.flush();
        }
        out.write('\n');
        out.write('\n');
        out.flush();
        
    }
    
    private static class CrudWriter extends Thread
    {
        OutputStream out;
        
        public CrudWriter(OutputStream out)
        {
            this.out = out;
        }
        
        public void run()
        {
            try
            {
                writeCrud(out);
            }
            catch (Throwable e)
            {
            }
        }
    }
    
    private static void writeCrud(OutputStream out) throws IOException
    {
        for (int i=0; i<5000; i++) 
        {
            out.write(37);
            if (i % 100 == 0) out.flush();
        }
        out.flush();
    }
    
    private static void writeMarker(OutputStream out) throws IOException
    {
        for (int i=0; i<1000; i++) 
        {
            out.write('$');
            if (i % 100 == 0) out.flush();
        }
        out.flush();
        
        for (int i=0; i<50; i++) out.write('-');
        out.flush();
    }
    
    private static void readUntilReady(String name, InputStream in) throws IOException
    {
        int n;
        int count = 0;
        
        n = in.read();
        while (n != -1)
        {
            if (n == '$') count ++;
            else count = 0;
            
            n = in.read();
            
            if (count == 50) break;
        }
        
        count = 0; 
        while (n != -1)
        {
            if (n == '-') count ++;
            else count = 0;
            
            if (count == 50) break; 
            
            n = in.read();
        }
    }
    
    private static ServerSocket createSSLServerSocket() throws IOException
    {
        SSLServerSocket ssock = (SSLServerSocket) ssc.getServerSocketFactory().createServerSocket(0, 50, InetAddress.getByName("localhost"));
        ssock.setWantClientAuth(false);
        ssock.setNeedClientAuth(false);
        
        String[] suites = ssock.getSupportedCipherSuites();
        ssock.setEnabledCipherSuites(suites);
        
        return ssock;
    }

    
    
    
    // All SSL certificates just trusted - including self-signed, etc
    // WARNING: this is only relevant for this fake intermediate usage
    // of SSL-to-TCP
    static boolean SSL_ACCEPTING_ALL_CERTS = false;
    static SSLContext ssc;

    private static void setupSslAndHttpsToAcceptAllCerts() throws Exception
    {
        if (!SSL_ACCEPTING_ALL_CERTS)
        {
            // Create a trust manager that does not validate certificate chains
            ssc = SSLContext.getInstance("SSL");
            ssc.init(selfSignedKey(), trustAllCerts, new SecureRandom());
            
            SSL_ACCEPTING_ALL_CERTS = true;
        }
    }    
    
    // Java 17 has no SSL suites without a server key: make a throw-away self-signed one
    private static KeyManager[] selfSignedKey() throws Exception
    {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
        kpg.initialize(256);
        KeyPair kp = kpg.generateKeyPair();
        byte[] alg = der(0x30, der(0x06, new byte[] {0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 4, 3, 2}));
        byte[] name = der(0x30, der(0x31, der(0x30, cat(der(0x06, new byte[] {0x55, 4, 3}), der(0x0C, "localhost".getBytes("ASCII"))))));
        byte[] validity = der(0x30, cat(der(0x17, "000101000000Z".getBytes("ASCII")), der(0x17, "491231235959Z".getBytes("ASCII"))));
        byte[] tbs = der(0x30, cat(cat(der(0x02, new byte[] {1}), alg), cat(cat(name, validity), cat(name, kp.getPublic().getEncoded()))));
        Signature sig = Signature.getInstance("SHA256withECDSA");
        sig.initSign(kp.getPrivate());
        sig.update(tbs);
        byte[] cert = der(0x30, cat(cat(tbs, alg), der(0x03, cat(new byte[1], sig.sign()))));
        char[] pass = "ssltotcp".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        ks.setKeyEntry("ssl", kp.getPrivate(), pass, new Certificate[] {CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert))});
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        return kmf.getKeyManagers();
    }

    private static byte[] der(int tag, byte[] content)
    {
        int n = content.length;
        byte[] len = n < 128 ? new byte[] {(byte) n} : n < 256 ? new byte[] {(byte) 0x81, (byte) n} : new byte[] {(byte) 0x82, (byte) (n >> 8), (byte) n};
        return cat(cat(new byte[] {(byte) tag}, len), content);
    }

    private static byte[] cat(byte[] a, byte[] b)
    {
        byte[] ab = new byte[a.length + b.length];
        System.arraycopy(a, 0, ab, 0, a.length);
        System.arraycopy(b, 0, ab, a.length, b.length);
        return ab;
    }

    // All host names just trusted
    private static HostnameVerifier trustAllHosts = new HostnameVerifier() {
        public boolean verify(String rserver, SSLSession sses) {
            rserver.equals(sses.getPeerHost());
            return true;
        }
    };
    
    // Create a trust manager that does not validate certificate chains
    private static TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
        public java.security.cert.X509Certificate[] getAcceptedIssuers() {return null;}
        public void checkClientTrusted(X509Certificate[] certs, String authType) {}
        public void checkServerTrusted(X509Certificate[] certs, String authType) {}
    }};
    

    // Wrapper to track down SSL sockets
    static class IntrospectingSSLSocketFactory extends SSLSocketFactory
    {
        SSLSocketFactory factory;
        Socket latestSslSock;
        Socket latestTcpSock;
        
        public IntrospectingSSLSocketFactory(SSLSocketFactory factory)
        {
            this.factory = factory;
        }
        
        private void setup(Socket s)
        {
            // I need to change parameters on the socket
            // here before I can connect
            
            String[] suites = ((SSLSocket) s).getSupportedCipherSuites();
            ((SSLSocket) s).setEnabledCipherSuites(suites);
            ((SSLSocket) s).setWantClientAuth(false);
            ((SSLSocket) s).setNeedClientAuth(false);
        }
        
        public Socket createSocket(Socket tcp, String host, int port, boolean autoClose) throws IOException
        {
            Socket s = factory.createSocket(tcp, host, port, true);
            setup(s);
            latestTcpSock = tcp;
            latestSslSock = s;
            return s;
        }
        
        public String[] getDefaultCipherSuites()
        {
            return factory.getDefaultCipherSuites();
        }
        
        public String[] getSupportedCipherSuites()
        {
            return factory.getSupportedCipherSuites();
        }

        public Socket createSocket(String host, int port) throws IOException, UnknownHostException
        {
            Socket s = new Socket(host, port);
            return createSocket(s, host, port, true);
        }

        public Socket createSocket(InetAddress host, int port) throws IOException
        {
            String hname = host.getHostAddress();
            Socket s = new Socket(hname, port);
            return createSocket(s, hname, port, true);
        }

        public Socket createSocket(String host, int port, InetAddress localaddr, int localport) throws IOException, UnknownHostException
        {
            Socket s = new Socket(host, port, localaddr, localport);
            return createSocket(s, host, port, true);
        }

        public Socket createSocket(InetAddress host, int port, InetAddress localaddr, int localport) throws IOException
        {
            String hname = host.getHostAddress();
            Socket s = new Socket(hname, port, localaddr, localport);
            return createSocket(s, hname, port, true);
        }
    }
}
