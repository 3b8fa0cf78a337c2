/*
 * Runs a background service that polls one or more gateway URLs from serviceconfig.xml and, when a
 * server answers that a connection is required, forks a separate JVM running the AutomaticCustomer
 * class with that server's host, port and connection ID. main binds a localhost control socket
 * whose port is recorded in the sgport file and served by ExitThread and ExitRequestThread, copies
 * lib into a versioned folder, loads the config and starts one PollThread per URL. Every 5 seconds
 * it reloads the config when the file's modification time changes, then starts or retires poll
 * threads to match. The config object is shared with the poll threads under config_LOCK. With
 * -exitOnZeroSessions, forked sessions are counted and the process runs net stop on a service and
 * exits after a quiet period.
 */
package com.syrorio.sgateway;

import com.syrorio.CentralDebugging;
import com.syrorio.RunCommandGetOutput;
import com.syrorio.VersionUtil;
import com.syrorio.nodelink.utils.DataUtils;
import com.syrorio.shelp.util.CadPolicyAllower;
import com.syrorio.shelp.util.EncodedArgs;
import com.syrorio.shelp.util.HttpClientMole;
import com.syrorio.shelp.util.OS;
import com.syrorio.shelp.util.autoupdate.AutoUpdater;
import com.syrorio.utils.ChModUtil;
import com.syrorio.utils.ImageLoader;
import com.syrorio.utils.MachineInUseMonitor;
import com.syrorio.utils.ProcessPrinter;
import com.syrorio.utils.StreamPiper;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.VMFork;
import com.syrorio.utils.os.OSXAdapter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.swing.ImageIcon;

public class SimpleGatewayService
{
	/**
	 * Starts a PollThread for the URL and returns it so main can later mark it obsolete when the
	 * URL leaves the config.
	 */
	private static Thread poll( String addr )
	{
		PollThread pt = new PollThread( addr );
		pt.start();
		return pt;
	}

	/**
	 * Guards every read and replacement of config, because main swaps in a new config object while
	 * poll threads read the machine name from it.
	 */
	static Object config_LOCK = new Object();

	static SimpleGatewayConfig config;

	/**
	 * When true, the permission changes on sgport, the working directory, sgversions and
	 * serviceconfig.xml are all skipped.
	 */
	static boolean DEBUG_NO_CHMOD = false;
	
	// testing http 1.0
	static boolean DEBUG_TEST_HTTP_1_0 = false;
		
	/**
	 * Handles one connection to the control socket: it reads one command string and either shuts
	 * the process down or relays the CAD request. Any other command closes the socket without a
	 * reply.
	 */
	static class ExitRequestThread extends Thread
	{
		Socket ssock;

		public ExitRequestThread( Socket ssock )
		{
			this.ssock = ssock;
		}

		public void run()
		{
			try
			{
				// only allow connections from local addresses, do not allow remote access
				if ( !ssock.getInetAddress().isAnyLocalAddress() && !ssock.getInetAddress().isSiteLocalAddress() && !ssock.getInetAddress().isLinkLocalAddress() && !ssock.getInetAddress().isLoopbackAddress() )
				{
					System.out.println("Connection from a non-local socket (" + ssock.getInetAddress() + ") - closing");
					ssock.close();
					return;
				}

				InputStream in = ssock.getInputStream();
				String command = StreamUtils.readNStringISO88591( in, 10000 );
				OutputStream out = ssock.getOutputStream();

				if ( command.equalsIgnoreCase("SimpleGatewayService:Shutdown" ) )
				{
					StreamUtils.writeStringISO88591( out, "SimpleGatewayService:OK" );
					out.flush();
	
					// The pause gives the client time to read the OK reply before System.exit ends
					// the process.
					Thread.sleep( 3000 );
	
					System.exit(0);
				}
				else if ( command.equalsIgnoreCase("SimpleGatewayService:CAD" ) )
				{
					// two further strings follow the command, they are read and ignored
					StreamUtils.readNStringISO88591( in, 10000 );
					StreamUtils.readNStringISO88591( in, 10000 );
					
					// The CAD request is passed on by printing a marker line to the stdout
					// captured at startup, and only then is the client told OK.
					CadPolicyAllower.tryForceAllowSAS();
					
					REAL_STDOUT.println( "\nSG_SERVICE_DO_CAD_NOW" );
					REAL_STDOUT.flush();

					StreamUtils.writeStringISO88591( out, "SimpleGatewayService:OK" );
					out.flush();
	
					Thread.sleep( 3000 );
				}

				ssock.close();
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Accept loop for the control socket. As a daemon thread it does not keep the JVM alive, and
	 * it exits on the first accept error.
	 */
	static class ExitThread extends Thread
	{
		ServerSocket ssock;

		public ExitThread( ServerSocket ssock )
		{
			this.ssock = ssock;
			setDaemon( true );
		}

		public void run()
		{
			try
			{
				while ( true )
				{
					Socket sock = ssock.accept();
					// Each connection gets its own thread, so a client that is slow to send its
					// command cannot block the others.
					new ExitRequestThread( sock ).start();
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Earliest time in ms at which a non-forced update check may run. checkForUpdate compares
	 * against it and reschedules it.
	 */
	static long nextCheckDue = 0;

	static long ONE_HOUR = 1000*60*60;

	/**
	 * 48 hours in ms, 172,800,000. This fits in an int, so the cast in recalculateNextCheckDue
	 * keeps its value.
	 */
	static long UPDATE_OVER = ONE_HOUR*48;

	private static void recalculateNextCheckDue()
	{
		// Next check is one hour plus a random share of 48 hours away. For example, a draw of
		// 3,600,000 puts it 2 hours from now, and any draw lands between 1 and 49 hours.
		nextCheckDue = System.currentTimeMillis() + ONE_HOUR + (new Random(System.currentTimeMillis())).nextInt( (int)UPDATE_OVER );
	}

	/**
	 * Returns null without contacting the server while a non-forced check is not yet due. A forced
	 * check always asks AutoUpdater and leaves nextCheckDue unchanged.
	 */
	private static String checkForUpdate( String addr, boolean mustUpdate )
	{
		if ( !mustUpdate )
		{
			if ( System.currentTimeMillis() < nextCheckDue ) { return( null ); }
			recalculateNextCheckDue();
		}

		return( AutoUpdater.checkForUpdateNow( addr, mustUpdate ) );
	}
	
	/**
	 * Holds System.out as it was when main started. The CAD handler writes its marker line here.
	 */
	public static PrintStream REAL_STDOUT = null;

	/**
	 * Derives a port offset below 5000 from the working directory's path hash, so instances
	 * started from different directories tend to try different ports.
	 */
	private static int modCurrentDirToValue5000()
	{
		String path = (new File(".")).getAbsolutePath();
		return( Math.abs(path.hashCode()) % 5000 );
	}
	
	/**
	 * Set by the -exitOnZeroSessions flag. Only then are forked sessions counted and the
	 * exit-on-idle tracker started.
	 */
	private static boolean TRACK_SESSIONS_AND_EXIT_ON_ZERO = false;
	private static long TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = 120000;
	
	public static void main( String[] args ) throws Exception
	{
		// The argument after the flag is a count of seconds. For example, "-exitOnZeroSessions
		// 300" gives 300000 ms, and a missing or non-numeric value keeps the 120000 ms default.
		if ( args.length > 0 && args[0].equals( "-exitOnZeroSessions" ) )
		{
			TRACK_SESSIONS_AND_EXIT_ON_ZERO = true;
			
			try
			{
				TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME = Long.parseLong( args[1] )*1000;
			}
			catch ( Throwable t )
			{				
			}
		}
		
		System.setProperty("apple.awt.UIElement", "true");

		REAL_STDOUT = System.out;
		
		recalculateNextCheckDue();

		try
		{
			ImageIcon image = ImageLoader.getImageIcon( "images/logos/logo/SH_Green_256x256.png" );
			OSXAdapter.setDockIcon( image.getImage() );
		}
		catch ( Throwable t )
		{
			
		}
		
		Security.setProperty( "networkaddress.cache.ttl", "120" );
		// The second call replaces the first, so successful DNS lookups are cached for 4 seconds.
		Security.setProperty( "networkaddress.cache.ttl", "4" );
		
		System.setProperty( "sun.net.client.defaultConnectTimeout", "35000" );
		System.setProperty( "sun.net.client.defaultReadTimeout", "35000" );
		
		// Every HTTP request made through the standard URL classes in this JVM sends this fixed
		// browser-style user-agent string.
		System.setProperty( "http.agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-GB; rv:1.8.1.16) Gecko/20080702 Firefox/2.0.0.16" );

		String SGPORT = "Not set";

		try
		{
			try
			{
				CentralDebugging.loadDebugSettings("SimpleGatewayService");
			}
			catch ( Throwable t )
			{
			}

			// An existing sgport file pins the control port. If another instance already holds it,
			// the bind throws BindException, which the outer catch reports as "already running".
			if ( (new File("sgport")).exists() )
			{
				FileInputStream fin = new FileInputStream("sgport");
				String sport = StreamUtils.readAllAsStringUTF8(fin);
				fin.close();

				SGPORT = sport;
				
				// The port text is trimmed before parsing, so a trailing newline in the file is
				// accepted.
				ServerSocket ssock = new ServerSocket( Integer.parseInt(sport.trim()), 0, InetAddress.getByName("localhost") );
				(new ExitThread( ssock ) ).start();
			}
			else
			{
				ServerSocket ssock = null;
				
				try
				{
					if ( ssock == null )
					{
                		// The first candidate is 5653 plus the directory offset; for example, an
                		// offset of 1234 gives 6887. A bind failure leaves ssock null so the next
                		// candidate is tried.
                		ssock = new ServerSocket( 5653+modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost") );
					}
				}
				catch ( Exception x )
				{
					
				}
				
				try
				{
					if ( ssock == null )
					{
                		// The second candidate uses the same offset at 56563, so an offset of 1234
                		// gives 57797.
                		ssock = new ServerSocket( 56563+modCurrentDirToValue5000(), 0, InetAddress.getByName("localhost") );
					}
				}
				catch ( Exception x )
				{
					
				}		
				
				if ( ssock == null )
				{
                	// Port 0 lets the OS pick any free port. Failure here has no fallback and
                	// propagates to the outer catch.
                	ssock = new ServerSocket( 0, 0, InetAddress.getByName("localhost") );
				}

				int port = ssock.getLocalPort();

				File sgPortFile = new File( "sgport" );
				
				FileOutputStream fout = new FileOutputStream( sgPortFile );
				// The chosen port is written as plain decimal text so that a later start reads it
				// back through the sgport branch above.
				fout.write( new StringBuffer().append(port).toString().getBytes( "UTF8" ) );
				fout.flush();
				fout.close();
				
				if ( !DEBUG_NO_CHMOD )
				{
					ChModUtil.chmodFreeForAllMacOnly( sgPortFile );
				}
				
				(new ExitThread( ssock ) ).start();
			}

			// Copy lib into sgversions/<version>/lib

			File source = new File( "lib" );
			File dest = new File( "sgversions/" + VersionUtil.getVersion() + "/lib" );
			dest.mkdirs();
			String[] srcs = source.list();
			// Only plain files are copied. A subdirectory makes FileInputStream fail, and that
			// failure is logged as "Skipping dir" rather than printed as a stack trace.
			for ( int i = 0; i < srcs.length; i++ )
			{
				try
				{
					FileInputStream fin = new FileInputStream( source + "/" + srcs[i] );
					FileOutputStream fout = new FileOutputStream( dest + "/" + srcs[i] );
					StreamPiper.pipe( fin, fout );
					fin.close();
					fout.close();
				}
				catch ( Exception ee)
				{
					boolean ignore = false;
					
					try
					{
						File test = new File( source + "/" + srcs[i] );
						if ( test.exists() )
						{
							if ( test.isDirectory() )
							{
								System.out.println( "Skipping dir " + (source + "/" + srcs[i]) );
								ignore = true;
							}
						}
					}
					catch ( Exception exx )
					{
						
					}	
					
					if ( !ignore )
					{
						ee.printStackTrace();
					}
				}
			}

			File configFile = new File( "serviceconfig.xml" );
			
			try
			{
				synchronized( config_LOCK )
				{
					// The second argument is passed through to SimpleGatewayConfig. If reading
					// fails, the empty config below still lets the service run with no URLs.
					config = new SimpleGatewayConfig( configFile, true );
				}
			}
			catch ( Exception x )
			{
				System.out.println( "No config file found (serviceconfig.xml), creating empty config" );
				config = new SimpleGatewayConfig();
			}

			// setup proxies
			SimpleGatewayConfig.setJavaUrlProxyFromConfig( config );

			if ( !DEBUG_NO_CHMOD )
			{
				ChModUtil.chmodReadForAllMacOnly( new File( "." ) );
			}
			
			if ( !DEBUG_NO_CHMOD )
			{
				ChModUtil.chmodReadForAllMacOnly( new File( "sgversions" ) );
			}

			if ( !DEBUG_NO_CHMOD )
			{
				ChModUtil.chmodFreeForAllMacOnly( configFile );
			}

			// Holds the live PollThread objects. After each config reload it is rebuilt from the
			// threads that are still needed plus new ones.
			ArrayList threads = new ArrayList();

			synchronized (config_LOCK)
			{
				String[] urls = config.getURLs();

				for ( int i = 0; i < urls.length; i++ )
				{
					threads.add( poll( urls[i] ) );
				}
			}
			
			if ( TRACK_SESSIONS_AND_EXIT_ON_ZERO )
			{
				System.out.println( "Will exit on zero sessions (after " + TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME + "ms)" );
			}

			while ( true )
			{
				Thread.sleep( 5000 );

				boolean checkPolling = false;

				// Holding config_LOCK across the reload and the thread reconciliation means no
				// poll thread reads a half-replaced config.
				synchronized ( config_LOCK )
				{
					// The file's current modification time is compared with the one recorded in
					// the config object, so any touch of the file triggers a re-read.
					if ( configFile.lastModified() != config.getLastModified() )
					{
						// file changed
						
						try
						{
							System.out.println( "Re-reading config file" );
							
							config = new SimpleGatewayConfig( configFile, true );
							
							// setup proxies
							SimpleGatewayConfig.setJavaUrlProxyFromConfig( config );

							checkPolling = true;
						}
						catch ( Exception eee )
						{
							eee.printStackTrace();
							// wait releases config_LOCK during the 15-second back-off, so poll
							// threads can keep reading the old config while the file is broken.
							config_LOCK.wait( 15000 );
						}
					}
					
					if ( checkPolling )
					{
						// map of all URLs
						HashMap requiredURLs = new HashMap();
						
						String[] urls = config.getURLs();
						
						for ( int j = 0; j < urls.length; j++ )
						{
							requiredURLs.put( urls[j], urls[j] );
							
							System.out.println( "Required URL: " + urls[j] );
						}
						
						// list of threads to replace the thread list with
						ArrayList newthreads = new ArrayList();
						
						// go through existing threads
						for ( int k = 0; k < threads.size(); k++ )
						{
							PollThread pt = (PollThread)threads.get(k);
						
							// Matching uses orig, the URL exactly as configured, because
							// PollThread.run may append a slash to addr.
							if ( !requiredURLs.containsKey( pt.orig ) )
							{
								System.out.println( "Thread for URL " + pt.addr + " no longer required" );
								
								// The flag only ends the thread's loop at its next pass. A request
								// or sleep already in progress finishes first.
								pt.iAmObsolete = true;
							}
							else
							{
								System.out.println( "Thread for URL " + pt.addr + " still required" );
								
								requiredURLs.remove( pt.orig );
								newthreads.add( pt );
							}
						}
						
						// Whatever is still in the map had no running thread, so each gets a new
						// poller.
						Iterator it = requiredURLs.keySet().iterator();
						while( it.hasNext() )
						{
							String uncateredForURL = (String)it.next();

							System.out.println( "Thread for URL " + uncateredForURL + " now required" );
							
							newthreads.add( poll( uncateredForURL ) );
						}
						
						threads = newthreads;
					}
				}

				
			}
		}
		catch ( BindException t )
		{
			System.out.println( "An instance of the SimpleGateway Service is already running (" + SGPORT + ")" );
			System.out.println( "Exit in 5 seconds..." );
			Thread.sleep(5000);
		}
		catch ( Throwable t )
		{
			t.printStackTrace();

			Thread.sleep( 5000 );
		}
	}

	private static boolean isMacOS()
	{
		// Case-insensitive match on the os.name property against three spellings of the Mac OS
		// name.
		String lcos = System.getProperty( "os.name" ).toLowerCase();
		
		if ( ( lcos.indexOf( "macos" ) == -1 ) && ( lcos.indexOf( "darwin" ) == -1 ) && ( lcos.indexOf( "mac os" ) == -1 ) )
		{
			return( false );
		}
		else
		{
			return( true );
		}
	}
	
	/**
	 * Guards sessionsCount and the one-time start of the SessionsTracker.
	 */
	static Object sessionTracking_LOCK = new Object();
	static boolean sessionTrackingStarted = false;
	static SessionsTracker sessionsTracker;
	static int sessionsCount = 0;
	
	private static void trackProcess( Process p )
	{
		// Without -exitOnZeroSessions, processes are not counted at all.
		if ( !TRACK_SESSIONS_AND_EXIT_ON_ZERO ) { return; }
		
		( new ProcessTracker( p ) ).start();
	}
	
	/**
	 * Counts one forked process as a live session from thread start until the process ends.
	 */
	static class ProcessTracker extends Thread
	{
		Process p;
		
		public ProcessTracker( Process p )
		{
			this.p = p;
		}
		
		public void run()
		{
			synchronized ( sessionTracking_LOCK )
			{
				sessionsCount++;
				
				System.out.println( "New session, increasing session count to " + sessionsCount );
				
				// The tracker starts with the first session, so the idle countdown never begins
				// before at least one session has been launched.
				if ( !sessionTrackingStarted )
				{
					sessionTrackingStarted = true;
					sessionsTracker = new SessionsTracker();
					sessionsTracker.start();
				}
			}
			
			try
			{
				// An interrupted or failed wait falls through and still decrements, which keeps
				// the count from staying stuck high.
				p.waitFor();
			}
			catch ( Throwable t )
			{
				
			}

			synchronized ( sessionTracking_LOCK )
			{
				sessionsCount--;
				
				System.out.println( "Completed session, decreasing session count to " + sessionsCount );
			}			
		}
	}
	
	/**
	 * Every 2 seconds, pushes exitAt forward while any session is live. Once the count has been
	 * zero past exitAt, it stops the service and exits.
	 */
	static class SessionsTracker extends Thread
	{
		/**
		 * The first deadline is set when the tracker is created, during the first session's start,
		 * and is then refreshed while sessions stay above zero.
		 */
		long exitAt = System.currentTimeMillis() + TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME;

		public void run()
		{
			// check every couple of seconds whether there have been no sessions for long enough
			while ( true )
			{
				try
				{
					Thread.sleep( 2000 );
				}
				catch ( Exception nx )
				{
				}

				synchronized ( sessionTracking_LOCK )
				{
					if ( sessionsCount > 0 )
					{
						// refresh 
						exitAt = System.currentTimeMillis() + TRACK_SESSIONS_AND_EXIT_MIN_ZERO_TIME;						
					}
					else if ( System.currentTimeMillis() > exitAt )
					{
						System.out.println( "Zero sessions for minimum wait period, stopping service and exiting..." );
						
						try
						{
							// Two relative locations of the service descriptor are tried, the
							// first two levels up from the working directory.
							File src = new File("..\\..\\service\\sgateway.service");
							if( !src.exists() ) { src = new File("service\\sgateway.service"); }
							
							InputStream fin = new BufferedInputStream( new FileInputStream( src ) );
							String contents = DataUtils.readAllAsString( fin );
							fin.close();

							// Takes the text after the first "NAME:" up to the next newline. For
							// example, "NAME: Gateway Svc\n" gives "Gateway Svc"; with no newline
							// after it, substring throws and the catch logs the failure.
							int index = contents.indexOf( "NAME:" ) + 5;
							int end = contents.indexOf( '\n', index );
							String servicename = contents.substring( index, end ).trim();
							System.out.println( "Picked out service name " + servicename );
							
							System.out.println( "Stopping service " + servicename );
							// Stopping the service goes through the Windows net command. On other
							// systems it fails and the process still exits below.
							RunCommandGetOutput.runCommandGetOutput( "net stop \"" + servicename + "\"" );
						}
						catch ( Throwable t )
						{
							System.out.println( "Unable to stop service based on name from sgateway.service (expected on non-Windows OSes) - " + t );
						}
						
						try
						{
							Thread.sleep( 3000 );
						}
						catch ( Exception nx )
						{
						}
						
						// This exit runs while sessionTracking_LOCK is held, so no session can be
						// counted between the decision and the exit.
						System.exit( 0 );						
					}
				}
			}
		}
	}

	/**
	 * Polls one gateway URL in a loop until marked obsolete. Each pass reports machine name,
	 * in-use state and version, then either sleeps the interval the server asks for or forks a
	 * session JVM.
	 */
	static class PollThread extends Thread
	{
		long N = 0;

		/**
		 * Set by main, without holding a lock, when a config reload drops this URL. The loop
		 * checks it once per pass.
		 */
		boolean iAmObsolete = false;

		private MachineInUseMonitor mium = new MachineInUseMonitor( 30000 );


		/**
		 * orig keeps the URL exactly as configured for main's matching; addr is the same URL with
		 * a trailing slash ensured.
		 */
		String orig;
		String addr;

		public PollThread( String addr )
		{
			this.addr = addr;
			this.orig = addr;
		}

		public void run()
		{
			if ( !this.addr.endsWith( "/" ) ) { this.addr += "/"; }
			
			int major_failures = 0;

			// Compared by identity with each connection's underlying HTTP client to tell a reused
			// keep-alive socket from a new one.
			Object prevHttpClientObject = null;

			int newSockets = 0;
			long newSocketsTime = System.currentTimeMillis();
			
			while( !iAmObsolete )
			{
				// The non-forced check contacts the update server at most once per scheduled
				// window.
				checkForUpdate( this.addr, false );

				String hitAddr = this.addr;
				
				synchronized ( config_LOCK )
				{
					try
					{			
						hitAddr = this.addr + "machine" + N + "-" + System.currentTimeMillis() + "?machine=" + URLEncoder.encode( config.getName(), "UTF8" );
					}
					catch ( Throwable t )
					{
						// If UTF-8 encoding fails, the deprecated single-argument encode is used,
						// which follows the platform default encoding.
						hitAddr = this.addr + "machine" + N + "-" + System.currentTimeMillis() + "?machine=" + URLEncoder.encode( config.getName() );
					}
				}
				
				// inuse=1 means in use, 2 means not in use, and 0 means the monitor cannot tell.
				if ( mium.isAvailable() )
				{
					if( mium.isInUse() )
					{
						hitAddr += "&inuse=1";
					}
					else
					{
						hitAddr += "&inuse=2";
					}
				}
				else
				{
					hitAddr += "&inuse=0";
				}
				
				hitAddr += "&version=3.8";

				// Default pause between polls. A ConnectionNotRequired reply may replace it.
				int millis = 5000;
				
				InputStream in = null;
				
				try
				{
					URL url = new URL(hitAddr);

					URLConnection conn = url.openConnection();
					conn.setUseCaches(false);
					conn.connect();

					try
					{
						Object httpClientObject = HttpClientMole.getHttpClientObject(conn);
						if ( httpClientObject != prevHttpClientObject )
						{
							prevHttpClientObject = httpClientObject;
							newSockets++;

							System.out.println("New HTTP client (ns="+newSockets+") (mf="+major_failures+") for "+url);
							// Seven new sockets within 15 minutes counts as one major failure. For
							// example, the first such burst sleeps 1 hour, the second 2 hours, the
							// third 3 hours, and the fourth parks this thread in 10-minute sleeps
							// forever.
							if ( newSockets >= 7 )
							{
								long diff = System.currentTimeMillis() - newSocketsTime;
								if ( diff <= 1000*60*15 )
								{
									major_failures++;
									if ( major_failures >= 4 )
									{
										logProblem("HTTP 1.1 (TCP) sockets are not being maintained through to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, exiting...");
										System.out.println("WARNING! Sockets are not being maintained through to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, exiting...");
										while( true )
										{
											Thread.sleep( 1000*60*10 );
											System.out.println("WARNING! Sockets are not being maintained to the server, possibly a proxy or network device is forcing the use of HTTP 1.0 which is not efficient enough to run SimpleGateway, exiting...");
										}
									}
									
									logProblem("Consistently failing to maintain TCP connections for HTTP 1.1 queries, temporarily shutting down to avoid harming server...");
									System.out.println("Consistently failing to maintain TCP connections for HTTP 1.1 queries, sleeping for " + major_failures + " hours and retrying...");
									Thread.sleep( major_failures*ONE_HOUR );
								}
								else
								{
									// Seven new sockets spread over more than 15 minutes is
									// treated as normal churn and clears the failure count.
									major_failures = 0;
								}
								
								newSockets = 0;
								newSocketsTime = System.currentTimeMillis();
							}
						}
						else
						{
							// A reused client means keep-alive is working, so every counter and
							// the window start over.
							major_failures = 0;
							newSockets = 0;
							newSocketsTime = System.currentTimeMillis();
						}

					}
					catch ( Throwable t1 )
					{
						// A failure to inspect the client is only printed. The poll itself
						// continues.
						t1.printStackTrace();
					}



					in = new BufferedInputStream( conn.getInputStream() );

					ByteArrayOutputStream bout = new ByteArrayOutputStream();

					int count = 0;
					// a bit arbitrary
					int MAX_SIZE = 50000;

					// The reply is read byte by byte and capped at 50000 bytes; a longer reply
					// throws, is caught below, and the loop moves on to the next pass.
					int b = in.read();
					while ( b != -1 )
					{
						bout.write(b);
						count++;
						if ( count > MAX_SIZE )
						{
							throw (new Exception("Data returned exceeded maximum length limit"));
						}

						b = in.read();
					}

					String response = new String(bout.toByteArray(), "UTF8").trim();

					if ( response.indexOf("ConnectionNotRequired") != -1 )
					{
						System.out.println("Connection not required (" + orig + ")");

						// get approx time
						int index = response.indexOf(':');
						if ( index != -1 )
						{
							// The number after the first colon becomes the next sleep. For
							// example, "ConnectionNotRequired: 12000" gives 12000 ms, and a
							// fractional value is truncated.
							response = response.substring(index + 1).trim();
							// overwrite millis
							millis = (int) Double.parseDouble(response);
						}
					}
					else if ( response.indexOf("ConnectionRequired") != -1 )
					{
						System.out.println("Connection required (" + orig + ")");

						// check before each connection
						long tcheck = System.currentTimeMillis();
						// A forced check runs before every launch so the fork uses the current
						// version. A null result aborts this launch only.
						String THIS_VERSION = checkForUpdate( this.addr, true );
						tcheck = System.currentTimeMillis() - tcheck;

						System.out.println( "Update check took " + tcheck + "ms") ;
						
						if ( THIS_VERSION == null )
						{
							throw( new Exception( "Unable to fetch version from server, cannot connect as requested" ) );
						}

						String[] jarfiles = AutoUpdater.getJarFilesForVersion(THIS_VERSION);

						// The class is resolved once and cached in a static field shared by all
						// poll threads.
						Class customerClass = automaticCustomerClass;
						
						if ( customerClass == null )
						{
							try
							{
								customerClass = Class.forName( "com.syrorio.sgateway.AutomaticCustomer" );
							}
							catch ( ClassNotFoundException e )
							{
								// Rethrown as an Error, which the Throwable catch below still
								// handles, so this pass is logged and polling continues.
								throw (new NoClassDefFoundError(e.getMessage()));
							}
							
							automaticCustomerClass = customerClass;
						}
						
						VMFork vm = new VMFork( customerClass.getName() );
						
						vm.setWorkingDir(AutoUpdater.getWorkingDirForVersion(THIS_VERSION));
						
						if ( isMacOS() )
						{
							vm.setVMSpecificArgs( new String[] { "-Xdock:name=SimpleGateway" } );
						}
										
						vm.setBaseClasspath(jarfiles);

						int index = response.indexOf(':');
						// response contains the MyID string
						String MyID = response.substring(index + 1).trim();
						System.out.println("My connection ID: " + MyID);

						String host = url.getHost();
						int port = url.getPort();
						// URL.getPort returns -1 when the URL has no explicit port, so the
						// scheme's default is used: 443 for https, otherwise 80.
						if ( port == -1 )
						{
							if ( hitAddr.toLowerCase().startsWith("https") )
							{
								port = 443;
							}
							else
							{
								port = 80;
							}
						}

						System.out.println("Host: " + host);
						System.out.println("Port: " + port);

						// The child receives host, port and ID packed into one encoded argument.
						String[] classargs = { host, "" + port, MyID };

						System.out.println(vm);

						Process p = null;
						
						// On Windows Vista or later the fork goes through SessionLauncher.exe. Its
						// wait option is added only when sessions are tracked, so the tracked
						// process lives as long as the session does.
						if ( OS.isWindows() && OS.isWindowsVistaOrAbove() )
						{
							System.out.println( "Launching automatic connect using SessionLauncher" );							
							
							try
							{
								vm.setClassArgs(new String[] { EncodedArgs.encodeArgs(classargs) });
								if ( TRACK_SESSIONS_AND_EXIT_ON_ZERO )
								{
									p = vm.fork( new String[] {"lib\\SessionLauncher.exe", "--slWaitForCompletion"} );
									trackProcess( p );
								}
								else
								{
									p = vm.fork( new String[] {"lib\\SessionLauncher.exe"} );
								}
								new ProcessPrinter( p, System.out, System.out );
							}
							catch ( Exception oh )
							{
								System.out.println( "Failed to launch using SessionLauncher (not running as a service?)" );
								oh.printStackTrace();
								
								// Clearing p sends control to the direct fork below.
								p = null;								
							}
						}
						
						if ( p == null )
						{
							System.out.println( "Launching automatic connect (not using SessionLauncher)" );
							
							vm.setClassArgs(new String[] { EncodedArgs.encodeArgs(classargs) });
							// Direct fork path, used off Windows, before Vista, or when
							// SessionLauncher failed. trackProcess does nothing unless session
							// tracking is on.
							p = vm.fork();
							
							trackProcess( p );
							
							new ProcessPrinter( p, System.out, System.out );
							System.out.println( "Process launched OK" );
						}
					}
					else
					{
						throw (new Exception("Unexpected response: " + response));
					}

					// Debug switch that drops the connection after each request, so every poll
					// opens a new socket and the new-socket counting can be exercised.
					if ( DEBUG_TEST_HTTP_1_0 )
					{
						((HttpURLConnection)conn).disconnect();
					}
				}
				catch ( Throwable t )
				{
					// A refused connection restarts the new-socket window, so an unreachable
					// server is not scored as lost keep-alive.
					if ( t instanceof ConnectException )
					{
						newSockets = 0;
						newSocketsTime = System.currentTimeMillis();
					}

					System.out.println( t + " (URL=" + orig + ")");
				}

				try
				{
					// in is still null when the request failed before the stream was opened; the
					// resulting exception is caught and ignored.
					in.close();
				}
				catch ( Throwable e )
				{
				}

				try
				{
					// don't be too nasty
					if ( millis < 2500 ) { millis = 2500; }

					Thread.sleep(millis);
				}
				catch ( Throwable e )
				{
				}
			}
		}
	}

	/**
	 * Recursively copies a file or a directory tree. Each mkdir creates one level, which works
	 * because parents are handled before their children.
	 */
	public static void copyDirectory(File sourceLocation, File targetLocation) throws IOException
	{
		if (sourceLocation.isDirectory())
		{
			if ( !targetLocation.exists() )
			{
				targetLocation.mkdir();
			}

			String[] children = sourceLocation.list();
			for ( int i = 0; i < children.length; i++)
			{
				copyDirectory(
					new File(sourceLocation, children[i]),
					new File(targetLocation, children[i])
				);
			}
		}
		else
		{
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);

			StreamPiper.pipe( in, out );

			in.close();
			out.close();
		}
	}

	static Object problem_LOCK = new Object ();

	/**
	 * Appends a timestamped line to problems.txt in the working directory. The lock keeps lines
	 * from concurrent poll threads from interleaving, and write errors are ignored.
	 */
	private static void logProblem( String s )
	{
		synchronized( problem_LOCK )
		{
			try
			{
				PrintStream pout = new PrintStream( new FileOutputStream("problems.txt", true ) );
				pout.println(""+(new Date()) + ": " + s);
				pout.flush();
				pout.close();
			}
			catch (Throwable t)
			{
			}
		}
	}
	
	/**
	 * Cached on first use by any poll thread and read by all of them. It stays null until the
	 * first ConnectionRequired reply.
	 */
	static Class automaticCustomerClass;
}
