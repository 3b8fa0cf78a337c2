/*
 * Holds the server's settings as public fields, fills them from an XML document and writes them
 * back as XML, so a configuration can be loaded, changed in memory and saved again. loadConfig
 * parses the text with DOM, picks the server kind from the root tag and pushes it into the
 * ServerManagement flags, then reads most sections inside their own try block, so a broken section
 * is logged and, when ALLOW_JVM_QUIT is set, ends the JVM, while otherwise later sections still
 * load. Order matters in that method: groups are read before technicians so GroupMemberOf names
 * can be resolved, and the ServerManagement flags are settled before the technician summaries
 * consult them. printConfig is the inverse, writing passwords as Secure tags built by encryptPass
 * that getPlaintextOrEncryptedPassword decrypts on the next load, while saveToMessage and
 * fromMessage carry the same XML plus two text files inside a Message. A process-wide instance is
 * kept behind the static get and set.
 */
package com.syrorio.shelp.proxy;

import com.syrorio.ServerManagement;
import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.utils.Debugger;
import com.syrorio.utils.HexData;
import com.syrorio.utils.StreamUtils;
import com.syrorio.utils.authentication.LDAPProperties;
import com.syrorio.utils.blowfish.Blowfish;
import com.syrorio.utils.message.Message;
import com.syrorio.utils.xml.XML14Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * The fields are public, so values set by loadConfig can be changed directly and then written out
 * with printConfig or saveToConfig; a fresh instance carries only the Java defaults and
 * initializers below until a load runs.
 */
public class ServerConfig
{
    /**
     * When true, each validation error in loadConfig calls System.exit(1) right after logging;
     * when false the error is only logged and loading goes on with whatever values were already
     * assigned, so a half-filled configuration is possible.
     */
    public static boolean ALLOW_JVM_QUIT = false;
    public static String DEFAULT_FILENAME = "serverconfig.xml";

    /**
     * Keys of the Properties built by getCommonTechnicianProps; each key's text is the same as its
     * constant's name, so the receiver looks values up by these exact strings.
     */
    public static String PROP_SS_ENABLE = "PROP_SS_ENABLE";
    public static String PROP_SS_CHAT = "PROP_SS_CHAT";
    public static String PROP_SS_CUST_DETAILS = "PROP_SS_CUST_DETAILS";
    public static String PROP_SS_TECH_COMMENT = "PROP_SS_TECH_COMMENT";
    public static String PROP_SS_ALLOW_SKIP = "PROP_SS_ALLOW_SKIP";
    public static String PROP_SS_EMAIL = "PROP_SS_EMAIL";
    public static String PROP_SS_CUSTEMAIL = "PROP_SS_CUSTEMAIL";
    public static String PROP_SS_CUST_EMAIL_DETAIL = "PROP_SS_CUST_EMAIL_DETAIL";
    public static String PROP_SS_ARBEMAIL = "PROP_SS_ARBEMAIL";
    public static String PROP_SS_ARB_ADDRESS = "PROP_SS_ARB_ADDRESS";

    /**
     * Returns whatever instance set stored last, or the empty instance created when the class was
     * initialised, so callers get an object before any file has been loaded.
     */
    public static ServerConfig get()
    {
        return CURRENT_INSTANCE;
    }

    /**
     * Replaces the shared instance for every later call to get; getGroupListAsString reads its
     * technicians through get, so swapping here changes what that method sees even on other
     * instances.
     */
    public static void set( ServerConfig newVersion )
    {
        CURRENT_INSTANCE =  newVersion;
    }

    /**
     * Initialised once when the class loads with default field values; nothing is read from disk
     * until loadConfig is called on some instance.
     */
    private static ServerConfig CURRENT_INSTANCE = new ServerConfig( );

    /**
     * Wraps the cause of a fatal configuration error. The TechRestriction loop in loadConfig lets
     * it escape to the caller, while the one raised for a StatusPageRestriction is caught by that
     * section's own handler and only logged.
     */
    public static class ServerStartFailureException extends Exception
    {
        public ServerStartFailureException( String message, Exception e )
        {
            super( message, e );
        }
    }

    /**
     * Both start true here, but every loadConfig overwrites them, first from the ServerManagement
     * flags chosen by the root tag and then from any ServerFeatures entries.
     */
    public boolean enabledRemoteSupport = true;
    public boolean enabledRemoteAccess = true;

    /**
     * Text found before the root start tag, such as the XML declaration and leading comments, kept
     * by getComment so printConfig can write it back at the top and those lines survive a load and
     * save.
     */
    private String comment = null;
    /**
     * True only when a LogInfo tag with text on was read; printConfig writes the tag only in that
     * case.
     */
    public boolean logInfo = false;

    /**
     * Set true by a StatusPage entry; loadConfig does not set it back to false when the entry is
     * absent.
     */
    public boolean statusPage = false;
    /**
     * Holds one pattern per StatusPageRestriction; loadConfig replaces an empty array with null,
     * so readers must handle null as well as an array.
     */
    public PatternWrapper[] statusPageRestrictions = new PatternWrapper[ 0 ];

    /**
     * Technician activity flags; each is false unless the TechnicianActivityLog section turns it
     * on, and loadConfig clears them all when that section is missing.
     */
    public boolean logTechToFile = false;
    public boolean logFilePerTech = false;
    public boolean logTechEmail = false;
    public String logTechEmailAddress = null;
    public boolean logTechLogins = false;
    public boolean logTechLogouts = false;
    public boolean logTechJoins = false;
    public boolean logTechLeaves = false;
    public boolean logTechRemoteJoins = false;
    public boolean logTechRemoteLeaves = false;
    /**
     * Customer queue activity flags, filled from CustomerActivityLog the same way as the
     * technician ones above, except that a missing WhatToLog switches the event flags off instead
     * of on.
     */
    public boolean logCustToFile = false;
    public boolean logFilePerCust = false;
    public boolean logCustEmail = false;
    public String logCustEmailAddress = null;
    public boolean logCustJoinQueue = false;
    public boolean logCustLeaveQueue = false;
    public boolean logCustJoins = false;
    public boolean logCustLeaves = false;

    //Email Settings
    public boolean emailSettingsEnabled = false;
    /**
     * SMTP fields are only assigned when an EmailSettings entry is present; otherwise they keep
     * their previous or default values.
     */
    public boolean smtpTLS;
    public boolean smtpSSL;
    public String smtpHost;
    public int smtpPort;
    public String smtpUser;
    public String smtpPassword;
    public String smtpFromEmail;
    public String smtpFromName;
    /**
     * Becomes true when an SmtpUser tag is present, in which case smtpUser and smtpPassword are
     * also read; otherwise both are set to empty strings.
     */
    public boolean smtpAuthentication = false;
    /**
     * Optional pattern from the DateFormat tag, checked through MasterLog.setDateFormat; an
     * invalid pattern is logged but still stored and written back.
     */
    public String dateFormat = null;

    /**
     * Both flags are cleared at the start of the presence section of each load and only set by a
     * single TechnicianPresenceDialog entry whose child text is on.
     */
    public boolean remoteMachinesTechPresence, remoteCustomersTechPresence;

    //User Info Tags
    public boolean userInfoRequestURL;
    /**
     * All five UserInfo flags are reset to false on each load and set only from the matching child
     * tag whose trimmed text is on.
     */
    public boolean userInfoRequestDomain;
    public boolean userInfoCountry;
    public boolean userInfoOperatingSystem;
    public boolean userInfoUsername;

    //LDAP Tags
    public boolean ldapEnable;
    /**
     * LDAP settings are filled only from a single LDAPAuthentication entry; ldapEnable marks its
     * presence and gates whether printConfig writes the block.
     */
    public boolean ldapEnableSSL;
    public String ldapTrustKeyStore;
    public String ldapHostname;
    public int ldapPort;
    public String ldapUsername;
    public String ldapPassword;
    public String ldapAuthentication;

    /**
     * Session summary settings from the SessionSummary entry; getCommonTechnicianProps turns them
     * into strings for the technician side.
     */
    public boolean sessionSummaryEnabled;
    public boolean sessionSummaryTechComment;
    public boolean sessionSummaryAllowSkip;
    public boolean sessionSummaryChat;
    public boolean sessionSummaryCustomer;
    public boolean sessionSummaryEmailEnabled;
    public boolean sessionSummaryEmailTech;
    public boolean sessionSummaryArbEmail;
    public boolean sessionSummaryCustEmail;
    public String sessionSummaryEmailCustDetail;
    public String sessionSummaryArbEmailAddress;

    /**
     * Both arrays start empty rather than null, so printConfig and the lookup methods can loop
     * over them before any load; loadConfig replaces each only after its whole section parsed.
     */
    public TechUser[] technicians = new TechUser[ 0 ];
    public TechGroup[] groups = new TechGroup[ 0 ];

    /**
     * Exactly one of these three is true after a load with a recognised root tag; all three are
     * false when the root is something else, and printConfig then writes SimpleSuite.
     */
    public boolean simplehelp;
    public boolean simplegateway;
    public boolean simplesuite;

    /**
     * One pattern per TechRestriction tag, or null when there are none.
     */
    public PatternWrapper[] techRestrictions;
    /**
     * Null means a Port tag said Auto; with no Port tags at all the array is empty rather than
     * null, and printConfig writes no Port tag in either case.
     */
    public int[] portList;
    /**
     * Trimmed text of each IP tag, or null when there are none.
     */
    public String[] ipList;
    /**
     * Master password from Password or SecurePassword; isDefaultPassword tests this value.
     */
    public String serverPassword;

    /**
     * Both strings are set only by fromMessage, from the second and third Message entries, and are
     * sent back by saveToMessage when it is not told to read the files.
     */
    public String disclaimer;
    public String details;

    /**
     * Customer queue password, stored and written back as plain text from
     * CustomerAuthentication/CustomerPassword.
     */
    public boolean enabledQueuePassword;
    public String queuePassword;

    /**
     * Timeouts in milliseconds; a missing or unparsable tag leaves 0, and printConfig omits a tag
     * whose value is 0, so 0 stands for not configured.
     */
    public long appearWaitMS;
    public long connectWaitMS;
    /**
     * Set only by the presence of a StopRemoteServicesOnly tag; the tag's content is ignored.
     */
    public boolean stopButDontRemoveServices = false;

    /**
     * Produces the text used in the invalid Technician log message by calling the DOM element's
     * own toString; the flag parameters do not change the result.
     */
    private static String elementToString( Element element, boolean recurse, boolean include_text )
    {
        return element.toString( );
    }

    /**
     * Looks only at direct children, not deeper descendants, and compares tag names exactly, so
     * case matters; the first match in document order wins and null is returned when none exists.
     * Several callers pass the result straight to getTextContent and rely on their catch blocks
     * when it is null.
     */
    private static Element getChildByName( Element parent, String tagName )
    {
        NodeList list = parent.getChildNodes( );
        for( int i = 0; i < list.getLength( );i++ )
        {
            if( list.item( i ) instanceof Element )
            {
                Element element = ( Element ) list.item( i );
                if( element.getTagName( ).equals( tagName ) )
                {
                    return element;
                }
            }
        }

        return null;
    }

    /**
     * Collects every direct child element with the exact tag name in document order; the list is
     * empty, not null, when nothing matches, which is why callers test size before calling get(0).
     */
    private static ArrayList getChildrenByName( Element parent, String tagName )
    {
        ArrayList returnList = new ArrayList( );
        NodeList list = parent.getChildNodes( );
        for( int i = 0; i < list.getLength( );i++ )
        {
            if( list.item( i ) instanceof Element )
            {
                Element element = ( Element ) list.item( i );
                if( element.getTagName( ).equals( tagName ) )
                {
                    returnList.add( element );
                }
            }
        }

        return returnList;
    }

    /**
     * Turns a password into the hex text stored in Secure tags: the string is encoded as
     * big-endian UTF-16 through the UnicodeBig charset, encrypted with Blowfish using the fixed
     * key below, and hex encoded. decryptPass reverses each step, so the key and charset here must
     * stay identical to the ones there or saved Secure tags become unreadable.
     */
    private static String encryptPass( String pword )
    {
        Blowfish bfish = new Blowfish( );
        bfish.init( "ADSijlsd709)&*))(*()(*)7ds8a9jkdlasjoa897*())(&*((((((((ujdjksakldnadj, nn   Jhjodsay8ads;''" );

        byte[] dat = null;
        try
        {
            // If the UnicodeBig charset is not available the platform default encoding is used
            // instead, which decryptPass mirrors in its own fallback.
            dat = pword.getBytes( "UnicodeBig" );
        }
        catch( Exception x )
        {
            dat = pword.getBytes( );
        }

        // encryptSecure is given the whole array from offset 0; its result replaces dat before hex
        // encoding.
        dat = bfish.encryptSecure( dat, 0, dat.length, false );
        return HexData.byteArrayToHexString( dat );
    }

    /**
     * Inverse of encryptPass: hex text to bytes, Blowfish decryption with the same key, then
     * decoding as UnicodeBig. Malformed input makes one of these steps throw, and
     * getPlaintextOrEncryptedPassword turns that into an IllegalArgumentException.
     */
    private static String decryptPass( String pword )
    {
        Blowfish bfish = new Blowfish( );
        bfish.init( "ADSijlsd709)&*))(*()(*)7ds8a9jkdlasjoa897*())(&*((((((((ujdjksakldnadj, nn   Jhjodsay8ads;''" );

        // The input must be hex text as produced by encryptPass; whitespace or other characters
        // around it reach this call unchanged.
        byte[] dat = HexData.hexStringToByteArray( pword );
        dat = bfish.decryptSecure( dat, 0, false );

        try
        {
            // Decoding uses the same charset as encryptPass so non-ASCII passwords come back
            // intact.
            return new String( dat, "UnicodeBig" );
        }
        catch( Exception x )
        {
            return new String( dat );
        }
    }

    /**
     * Reads a password that may be stored either as a plain tag or as an encrypted tag named
     * Secure plus the plain name. For plainTagName Password it first looks for Password, then
     * SecurePassword, and returns null when neither exists. The plain tag wins when both are
     * present, so editing the plain value by hand takes effect on the next load.
     */
    private String getPlaintextOrEncryptedPassword( Element root, String plainTagName )
    {
        try
        {
            // Builds the encrypted tag name, for example SmtpPass becomes SecureSmtpPass and
            // LDAPPassword becomes SecureLDAPPassword, matching the names printConfig writes.
            String encTagName = new StringBuffer( ).append( "Secure" ).append( plainTagName ).toString( );

            Element child = getChildByName( root, plainTagName );
            if( child == null )
            {
                // Only reached when the plain tag is missing; the Secure tag's text is decrypted
                // before it is returned.
                child = getChildByName( root, encTagName );
                if( child == null )
                    return null;
                else
                    return decryptPass( XML14Util.getTextContent( child ) );
            }
            else
            {
                // A plain tag's text is returned untrimmed.
                return XML14Util.getTextContent( child );
            }
        }
        catch( Exception x )
        {
            // Any failure, such as bad hex in a Secure tag, is rethrown as
            // IllegalArgumentException naming the Secure tag, so each caller's own catch block
            // decides whether it is fatal.
            throw new IllegalArgumentException( "unreadable <Secure" + plainTagName + "> entry: " + x );
        }
    }

    /**
     * Returns the trimmed text that comes before the first literal occurrence of startTagName. For
     * a source of an XML declaration, a comment line and then <SimpleHelp>, it returns the
     * declaration and the comment. It returns null when the exact text is not found, for instance
     * when the root tag carries attributes or differs in case.
     */
    private String getComment( String source, String startTagName )
    {
        // The search is a plain text search over the raw XML, not the DOM, so the literal tag text
        // must appear exactly as given.
        int startIndex = source.indexOf( startTagName );
        if( startIndex == -1 )
        {
            return null;
        }

        // Trimming removes the whitespace before the root tag; printConfig adds a single newline
        // after the kept text.
        return source.substring( 0, startIndex ).trim( );
    }

    /**
     * Reads the whole file as UTF-8 text and hands it to loadConfig(String), so both entry points
     * share the same parsing.
     */
    public void loadConfig( File file ) throws IOException, ParserConfigurationException, SAXException, DOMException, ServerStartFailureException
    {
        InputStream fin = new BufferedInputStream( new FileInputStream( file ) );
        // The full content is read into memory first so the raw text is available later for
        // getComment.
        String allData = new String( StreamUtils.readAll( fin ), "UTF8" );
        fin.close( );
        loadConfig( allData );
    }

    /**
     * Parses the XML and assigns every field in a fixed order; most sections sit in their own try
     * block, but the IP, Port, TechRestriction, LogInfo and CustomerAuthentication steps do not,
     * and an invalid TechRestriction ends the method with ServerStartFailureException, leaving the
     * later steps unrun.
     */
    public void loadConfig( String xmlData ) throws IOException, ParserConfigurationException, SAXException, DOMException, ServerStartFailureException
    {
        // The factory is created per call, so each load gets a parser with the feature settings
        // below.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance( );
        // never resolve external entities or DTDs
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        DocumentBuilder builder = factory.newDocumentBuilder( );
        // The whole string is parsed into a DOM tree first, so a document that is not well formed
        // throws before any field is changed.
        Document dom = builder.parse( new InputSource( new StringReader( xmlData ) ) );

        Element root = dom.getDocumentElement( );

        // Cleared before detection so that loading a document with a different root on a reused
        // instance does not leave an old flag set.
        simplehelp = false;
        simplegateway = false;
        simplesuite = false;

        // The root name is trimmed and compared without regard to case; the three checks are
        // independent, but only one can match a given name.
        if( root.getTagName( ).trim( ).equalsIgnoreCase( "SimpleHelp" ) )
        {
            simplehelp = true;
        }
        if( root.getTagName( ).trim( ).equalsIgnoreCase( "SimpleGateway" ) )
        {
            simplegateway = true;
        }
        if( root.getTagName( ).trim( ).equalsIgnoreCase( "SimpleSuite" ) )
        {
            simplesuite = true;
        }

        // Maps the root onto the two global flags: SimpleHelp sets help only, SimpleGateway sets
        // gateway only, and SimpleSuite sets both. An unrecognised root leaves the global flags as
        // they were.
        if( simplehelp )
        {
            ServerManagement.SIMPLEGATEWAY = false;
            ServerManagement.SIMPLEHELP = true;
        }
        else if( simplegateway )
        {
            ServerManagement.SIMPLEGATEWAY = true;
            ServerManagement.SIMPLEHELP = false;
        }
        // Checked after the other two so that a suite root always ends with both flags on.
        if( simplesuite )
        {
            ServerManagement.SIMPLEGATEWAY = true;
            ServerManagement.SIMPLEHELP = true;
        }

        // The root-specific text is passed to getComment; any root other than the first two is
        // searched as SimpleSuite, the same fallback printConfig uses for its start tag.
        if( simplehelp )
            comment = getComment( xmlData, "<SimpleHelp>" );
        else if( simplegateway )
            comment = getComment( xmlData, "<SimpleGateway>" );
        else
            comment = getComment( xmlData, "<SimpleSuite>" );

        //assign default support and access settings based on which server we're running
        enabledRemoteSupport = ServerManagement.SIMPLEHELP;
        // These defaults come from the flags just set, so a SimpleSuite root starts with both
        // features on and SimpleHelp starts with support only.
        enabledRemoteAccess = ServerManagement.SIMPLEGATEWAY;

        //per server features, overriding the defaults above
        try
        {
            // ServerFeatures overrides each default independently; a feature without its child tag
            // keeps the default. For a SimpleSuite root with RemoteAccess set to off, access
            // becomes false and support stays true.
            Element child = getChildByName( root, "ServerFeatures" );
            if( child != null )
            {
                Element remoteAccess = getChildByName( child, "RemoteAccess" );
                Element remoteSupport = getChildByName( child, "RemoteSupport" );

                // Only text equal to on, ignoring case, enables a feature; any other text,
                // including an empty element, disables it.
                if( remoteAccess != null )
                {
                    if( XML14Util.getTextContent( remoteAccess ).equalsIgnoreCase( "on" ) )
                        enabledRemoteAccess = true;
                    else
                        enabledRemoteAccess = false;
                }

                if( remoteSupport != null )
                {
                    if( XML14Util.getTextContent( remoteSupport ).equalsIgnoreCase( "on" ) )
                        enabledRemoteSupport = true;
                    else
                        enabledRemoteSupport = false;
                }
            }
        }
        catch( Exception x )
        {
            x.printStackTrace( );
            Debugger.error( "[Server Config] Unable to process server features." );
        }

        // Writes the final feature choice back to the global flags; this must happen before the
        // Technician section, whose summary logging checks ServerManagement.isSimpleHelp and
        // isSimpleGateway.
        ServerManagement.SIMPLEHELP = enabledRemoteSupport;
        ServerManagement.SIMPLEGATEWAY = enabledRemoteAccess;

        try
        {
            //
            // support both plaintext and encrypted passwords
            //

            serverPassword = getPlaintextOrEncryptedPassword( root, "Password" );

            // A missing master password is treated like an unreadable SecurePassword: throwing
            // here sends both cases to the same catch block and its error message.
            if( serverPassword == null )
            {
                throw new NullPointerException( "" );
            }
        }
        catch( Exception x )
        {
            Debugger.error( "[Server Config] Invalid <Password> entry: the master <Password> tag is required, even when using LDAP authentication, please also note you should not set this password to blank." );
            // Without ALLOW_JVM_QUIT the load continues and serverPassword may be null, in which
            // case printConfig omits the tag.
            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        try
        {
            // A missing tag or non-numeric text leaves the timeout at 0; only a
            // NumberFormatException is reported as an error, while other exceptions reset the
            // value silently.
            Element child = getChildByName( root, "MachineAppearTimeoutMS" );
            // The text is parsed without trimming, so surrounding whitespace inside the tag makes
            // Long.parseLong fail and the value fall back to 0.
            appearWaitMS = Long.parseLong( XML14Util.getTextContent( child ) );
            Debugger.info( "[Server Config] Machine appear wait specified " + appearWaitMS + "ms" );
        }
        catch( NumberFormatException x )
        {
            Debugger.error( "[Server Config] Invalid <MachineAppearTimeoutMS> entry: not a valid number" );
            appearWaitMS = 0L;
        }
        catch( Exception x )
        {
            appearWaitMS = 0L;
        }

        try
        {
            Element child = getChildByName( root, "MachineConnectTimeoutMS" );
            connectWaitMS = Long.parseLong( XML14Util.getTextContent( child ) );
            Debugger.info( "[Server Config] Machine connect wait specified " + connectWaitMS + "ms" );
        }
        catch( NumberFormatException x )
        {
            Debugger.error( "[Server Config] Invalid <MachineConnectTimeoutMS> entry: not a valid number" );
            connectWaitMS = 0L;
        }
        catch( Exception x )
        {
            connectWaitMS = 0L;
        }

        try
        {
            // Only the presence of the element matters; printConfig writes it as an empty element
            // when the flag is set.
            Element child = getChildByName( root, "StopRemoteServicesOnly" );
            if( child != null )
            {
                stopButDontRemoveServices = true;
                Debugger.info( "[Server Config] Remote services are stopped but not removed." );
            }
            else
                stopButDontRemoveServices = false;
        }
        catch( Exception x )
        {
            stopButDontRemoveServices = false;
        }

        //
        // security group tags
        //

        try
        {
            // Groups are collected into a temporary list and assigned to this.groups only after
            // every group parsed, so an error in any one group skips the assignment and keeps the
            // previous array, and the Technician section below then resolves names against that
            // older array.
            ArrayList tmplist = new ArrayList( );

            // Must run before the Technician section, which looks up each GroupMemberOf name
            // through getGroupByName against this.groups.
            ArrayList allGroups = getChildrenByName( root, "TechnicianGroup" );
            for( int i = 0; i < allGroups.size( );i++ )
            {
                Element groupElement = ( Element ) allGroups.get( i );
                String name = XML14Util.getTextContent( getChildByName( groupElement, "Name" ) );
                // Permission flags default to allowed; below, only text equal to off, ignoring
                // case, turns one off, so an unknown value such as no keeps the permission, which
                // is the reverse of ServerFeatures where anything but on disables.
                boolean isPassword = false;
                boolean isLDAP = false;
                boolean allowAnonymousLogins = true;
                boolean allowInstallPersistent = true;
                String password = null;
                String baseDN = null;
                String searchFilter = null;
                boolean allowSH = true;
                boolean allowSG = true;

                //authentication required?
                password = getPlaintextOrEncryptedPassword( groupElement, "Password" );
                // A group counts as password protected whenever Password or SecurePassword is
                // present; its text becomes the group's password.
                if( password != null )
                {
                    isPassword = true;
                }

                //allowed anonymous logins?
                Element loginsChild = getChildByName( groupElement, "AnonymousLogins" );
                // A missing AnonymousLogins tag, or a tag whose text is null, leaves anonymous
                // logins allowed.
                if( loginsChild != null )
                {
                    String text = XML14Util.getTextContent( loginsChild );
                    // The null check guards text returned for an element with no content, so such
                    // an element keeps the permission on.
                    if( text != null && text.equalsIgnoreCase( "off" ) )
                    {
                        allowAnonymousLogins = false;
                    }
                }
                else
                {
                    allowAnonymousLogins = true;
                }

                //allowed remote access?
                Element sgChild = getChildByName( groupElement, "RemoteAccess" );
                if( sgChild != null )
                {
                    String text = XML14Util.getTextContent( sgChild );
                    if( text != null && text.equalsIgnoreCase( "off" ) )
                    {
                        allowSG = false;
                    }
                }
                else
                {
                    allowSG = true;
                }

                //allowed remote support?
                Element shChild = getChildByName( groupElement, "RemoteSupport" );
                if( shChild != null )
                {
                    String text = XML14Util.getTextContent( shChild );
                    if( text != null && text.equalsIgnoreCase( "off" ) )
                    {
                        allowSH = false;
                    }
                }
                else
                {
                    allowSH = true;
                }

                //allowed persistent remote access?
                Element serviceChild = getChildByName( groupElement, "InstallServices" );
                if( serviceChild != null )
                {
                    String text = XML14Util.getTextContent( serviceChild );
                    if( text != null && text.equalsIgnoreCase( "off" ) )
                    {
                        allowInstallPersistent = false;
                    }
                }
                else
                {
                    allowInstallPersistent = true;
                }

                //ldap settings
                Element ldapChild = getChildByName( groupElement, "LDAP" );
                // The mere presence of an LDAP child makes the group LDAP-authenticated;
                // SearchFilter and BaseDN are optional and stay null when absent.
                if( ldapChild != null )
                {
                    isLDAP = true;

                    Element filterElement = getChildByName( ldapChild, "SearchFilter" );
                    if( filterElement != null )
                    {
                        searchFilter = XML14Util.getTextContent( filterElement );
                    }

                    Element baseElement = getChildByName( ldapChild, "BaseDN" );
                    if( baseElement != null )
                    {
                        baseDN = XML14Util.getTextContent( baseElement );
                    }
                }

                //build the group
                TechGroup group = new TechGroup( name );
                // The group is built from the values gathered above; setPassword receives both the
                // protection flag and the password text.
                group.setAllowAnonymousLogins( allowAnonymousLogins );
                group.setCanInstallPersistentConnection( allowInstallPersistent );
                group.setPassword( isPassword );
                group.setPassword( password );
                group.setAllowSH( allowSH );
                group.setAllowSG( allowSG );
                group.setLDAP( isLDAP );
                // Every group gets its own LDAPProperties object, even when isLDAP is false, with
                // baseDN and filter left null unless LDAP children were read.
                group.ldapProperties = new LDAPProperties( );
                group.ldapProperties.baseDN = baseDN;
                group.ldapProperties.filter = searchFilter;
                Debugger.info( "[Server Config] Loading group " + name );
                Debugger.info( "[Server Config] \tCan Install Service = " + allowInstallPersistent );
                Debugger.info( "[Server Config] \tAnonymous Login = " + allowAnonymousLogins );
                Debugger.info( "[Server Config] \tPassword Authentication = " + isPassword );
                Debugger.info( "[Server Config] \tLDAP Authentication = " + isLDAP );

                //filter details
                ArrayList showFilters = getChildrenByName( groupElement, "ShowMatching" );
                // Each filter text is trimmed and turned into a PatternWrapper with the flag
                // false; an empty list gives an empty array, not null. A pattern the wrapper
                // rejects throws, which aborts the whole group section rather than just this
                // group.
                PatternWrapper[] showPatterns = new PatternWrapper[ showFilters.size( ) ];
                for( int k = 0; k < showFilters.size( );k++ )
                {
                    Element filter = ( Element ) showFilters.get( k );
                    showPatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                }

                group.setShowMatching( showPatterns );

                ArrayList hideFilters = getChildrenByName( groupElement, "HideMatching" );
                PatternWrapper[] hidePatterns = new PatternWrapper[ hideFilters.size( ) ];
                for( int k = 0; k < hideFilters.size( );k++ )
                {
                    Element filter = ( Element ) hideFilters.get( k );
                    hidePatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                }

                group.setHideMatching( hidePatterns );

                ArrayList showMachineFilters = getChildrenByName( groupElement, "ShowMatchingMachines" );
                PatternWrapper[] showMachinePatterns = new PatternWrapper[ showMachineFilters.size( ) ];
                for( int k = 0; k < showMachineFilters.size( );k++ )
                {
                    Element filter = ( Element ) showMachineFilters.get( k );
                    showMachinePatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                }

                group.setShowMatchingMachines( showMachinePatterns );

                ArrayList hideMachineFilters = getChildrenByName( groupElement, "HideMatchingMachines" );
                PatternWrapper[] hideMachinePatterns = new PatternWrapper[ hideMachineFilters.size( ) ];
                for( int k = 0; k < hideMachineFilters.size( );k++ )
                {
                    Element filter = ( Element ) hideMachineFilters.get( k );
                    hideMachinePatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                }

                group.setHideMatchingMachines( hideMachinePatterns );

                tmplist.add( group );
            }

            // The assignment is reached only when every group parsed; an empty list gives an empty
            // array.
            this.groups = new TechGroup[ tmplist.size( ) ];
            tmplist.toArray( this.groups );
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <TechnicianGroup> entries" );
            e.printStackTrace( );
            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        //
        //  get technician accounts
        //

        try
        {
            // Unlike groups, each technician has its own try block, so one bad entry is logged and
            // skipped while the others are still kept.
            ArrayList tmplist = new ArrayList( );

            ArrayList users = getChildrenByName( root, "Technician" );
            for( int i = 0; i < users.size( );i++ )
            {
                Element user = ( Element ) users.get( i );
                //parse
                try
                {
                    // Name and Login are read as raw text and trimmed further down; a missing tag
                    // makes the entry fail in the inner catch below.
                    String name = XML14Util.getTextContent( getChildByName( user, "Name" ) );
                    String login = XML14Util.getTextContent( getChildByName( user, "Login" ) );

                    String pword = null;
                    String email = null;

                    //support both plaintext and encrypted passwords
                    pword = getPlaintextOrEncryptedPassword( user, "Password" );

                    // A technician without a password is only logged; unless the JVM exits, the
                    // account is still created with a null password and printConfig later omits
                    // its SecurePassword tag.
                    if( pword == null )
                    {
                        Debugger.error( "[Server Config] Invalid <Technician> entry: <Password> cannot be empty." );
                        if( ALLOW_JVM_QUIT )
                            System.exit( 1 );
                    }

                    Element emailChild = getChildByName( user, "Email" );
                    if( emailChild != null )
                    {
                        email = XML14Util.getTextContent( emailChild );
                    }

                    // An empty Login is logged but, without ALLOW_JVM_QUIT, the entry still
                    // continues and is added.
                    login = login.trim( );
                    if( login.length( ) == 0 )
                    {
                        Debugger.error( "[Server Config] Invalid <Technician> entry: <Login> cannot be empty" );
                        if( ALLOW_JVM_QUIT )
                            System.exit( 1 );
                    }

                    // A blank name falls back to the login, so Name containing only spaces with
                    // Login tech1 gives the display name tech1.
                    name = name.trim( );
                    if( name.length( ) == 0 )
                        name = login;

                    TechUser techuser = new TechUser( name, login, pword, email );

                    //process group subelement tags
                    ArrayList groupList = getChildrenByName( user, "GroupMemberOf" );
                    // Each GroupMemberOf name is trimmed and matched exactly, so case matters;
                    // names that match no loaded group are dropped without a message.
                    ArrayList tempList = new ArrayList( );
                    for( int k = 0; k < groupList.size( );k++ )
                    {
                        Element filter = ( Element ) groupList.get( k );
                        String groupName = XML14Util.getTextContent( filter ).trim( );
                        // Depends on this.groups having been filled by the group section above;
                        // with an empty array every lookup returns null.
                        TechGroup group = getGroupByName( groupName );
                        if( group != null )
                        {
                            tempList.add( group );
                        }
                    }

                    TechGroup[] groups = new TechGroup[ tempList.size( ) ];
                    tempList.toArray( groups );
                    techuser.setGroups( groups );

                    //process filter subelement tags
                    ArrayList showFilters = getChildrenByName( user, "ShowMatching" );
                    PatternWrapper[] showPatterns = new PatternWrapper[ showFilters.size( ) ];
                    for( int k = 0; k < showFilters.size( );k++ )
                    {
                        Element filter = ( Element ) showFilters.get( k );
                        showPatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                    }

                    techuser.setShowMatching( showPatterns );

                    ArrayList hideFilters = getChildrenByName( user, "HideMatching" );
                    PatternWrapper[] hidePatterns = new PatternWrapper[ hideFilters.size( ) ];
                    for( int k = 0; k < hideFilters.size( );k++ )
                    {
                        Element filter = ( Element ) hideFilters.get( k );
                        hidePatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                    }

                    techuser.setHideMatching( hidePatterns );

                    //process machine filter subelement tags
                    ArrayList showMachineFilters = getChildrenByName( user, "ShowMatchingMachines" );
                    PatternWrapper[] showMachinePatterns = new PatternWrapper[ showMachineFilters.size( ) ];
                    for( int k = 0; k < showMachineFilters.size( );k++ )
                    {
                        Element filter = ( Element ) showMachineFilters.get( k );
                        showMachinePatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                    }

                    techuser.setShowMatchingMachines( showMachinePatterns );

                    ArrayList hideMachineFilters = getChildrenByName( user, "HideMatchingMachines" );
                    PatternWrapper[] hideMachinePatterns = new PatternWrapper[ hideMachineFilters.size( ) ];
                    for( int k = 0; k < hideMachineFilters.size( );k++ )
                    {
                        Element filter = ( Element ) hideMachineFilters.get( k );
                        hideMachinePatterns[ k ] = new PatternWrapper( XML14Util.getTextContent( filter ).trim( ), false );
                    }

                    techuser.setHideMatchingMachines( hideMachinePatterns );

                    tmplist.add( techuser );
                    Debugger.info( "[Server Config] Technician User: \"" + techuser.getDefaultName( ) + "\" (" + techuser.getLogin( ) + ")" );

                    // The summary lines only describe the filters: any ShowMatching filter means
                    // customers are hidden unless shown, otherwise they are shown unless hidden.
                    if( ServerManagement.isSimpleHelp( ) )
                    {
                        if( techuser.getShowMatching( ).length > 0 || techuser.getHideMatching( ).length > 0 )
                        {
                            if( techuser.getShowMatching( ).length > 0 )
                                Debugger.info( "[Server Config]\tAll customers hidden by default" );
                            else
                                Debugger.info( "[Server Config]\tAll customers shown by default" );

                            if( techuser.getShowMatching( ).length > 0 )
                                Debugger.info( "[Server Config]\t+" + techuser.getShowMatching( ).length + " filters to show customers" );

                            if( techuser.getHideMatching( ).length > 0 )
                                Debugger.info( "[Server Config]\t-" + techuser.getHideMatching( ).length + " filters to hide customers" );
                        }
                    }

                    // The same summary for machine filters; with only hide filters the
                    // shown-by-default line is printed only on a gateway server.
                    if( ServerManagement.isSimpleGateway( ) || ServerManagement.isServerSuite( ) )
                    {
                        if( techuser.getShowMatchingMachines( ).length > 0 || techuser.getHideMatchingMachines( ).length > 0 )
                        {
                            if( techuser.getShowMatchingMachines( ).length > 0 )
                            {
                                Debugger.info( "[Server Config]\tAll machines hidden by default" );
                            }
                            else
                            {
                                if( ServerManagement.isSimpleGateway( ) )
                                    Debugger.info( "[Server Config]\tAll machines shown by default" );
                            }

                            if( techuser.getShowMatchingMachines( ).length > 0 )
                                Debugger.info( "[Server Config]\t+" + techuser.getShowMatchingMachines( ).length + " filters to show machines" );

                            if( techuser.getHideMatchingMachines( ).length > 0 )
                                Debugger.info( "[Server Config]\t-" + techuser.getHideMatchingMachines( ).length + " filters to hide machines" );
                        }
                    }
                }
                catch( Exception e )
                {
                    // The catch covers any failure while building this technician, including a
                    // null Name or Login, and prints the element so the bad entry can be found.
                    Debugger.error( "[Server Config] Invalid <Technician> entry: " + elementToString( user, true, true ) );

                    if( ALLOW_JVM_QUIT )
                        System.exit( 1 );
                }
            }

            // Reached only when the loop ran to the end; entries that failed are simply absent
            // from the new array.
            this.technicians = new TechUser[ tmplist.size( ) ];
            tmplist.toArray( this.technicians );
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <Technician> entries" );

            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        //presence dialog options
        remoteCustomersTechPresence = false;
        // Both presence flags are cleared first, so removing the TechnicianPresenceDialog section
        // turns them off on the next load.
        remoteMachinesTechPresence = false;

        // Holds a description of the tag currently being read so the catch block can name it; it
        // is set just before each text is read and stays empty if the failure comes earlier.
        String error = "";
        try
        {
            ArrayList pres = getChildrenByName( root, "TechnicianPresenceDialog" );

            // Two or more dialog entries are an error and both flags stay false; exactly one entry
            // is read and zero leaves the defaults.
            if( pres.size( ) > 1 )
            {
                Debugger.error( "[Server Config] Error reading <TechnicianPresenceDialog> entry - only one <TechnicianPresenceDialog> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( pres.size( ) == 1 )
            {
                Element settings = ( Element ) pres.get( 0 );
                {
                    ArrayList custChildren = getChildrenByName( settings, "RemoteCustomers" );
                    // Duplicate RemoteCustomers children are only logged, without ending the JVM,
                    // and the flag stays false.
                    if( custChildren.size( ) > 1 )
                    {
                        Debugger.error( "[Server Config] Error reading <RemoteCustomers> entry - only one <RemoteCustomers> entry allowed" );
                    }
                    else if( custChildren.size( ) == 1 )
                    {
                        // Set before reading so that a failure in getTextContent or
                        // equalsIgnoreCase, for example on null text, is reported as an invalid
                        // RemoteCustomers tag.
                        error = " (invalid <RemoteCustomers> tag)";
                        String rcust = XML14Util.getTextContent( ( Element ) custChildren.get( 0 ) );
                        remoteCustomersTechPresence = rcust.equalsIgnoreCase( "on" );
                    }

                    ArrayList techChildren = getChildrenByName( settings, "RemoteMachines" );
                    if( techChildren.size( ) > 1 )
                    {
                        Debugger.error( "[Server Config] Error reading <RemoteMachines> entry - only one <RemoteMachines> entry allowed" );
                    }
                    else if( techChildren.size( ) == 1 )
                    {
                        error = " (invalid <RemoteMachines> tag)";
                        String rmach = XML14Util.getTextContent( ( Element ) techChildren.get( 0 ) );
                        remoteMachinesTechPresence = rmach.equalsIgnoreCase( "on" );
                    }
                }
            }
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <TechnicianPresenceDialog> entry" + error );

            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        //read all verbose email settings
        String emailError = "";
        try
        {
            // Same error-text pattern as above: each assignment to emailError names the tag about
            // to be read, so the catch block reports the first required tag that was missing or
            // invalid.
            ArrayList email = getChildrenByName( root, "EmailSettings" );
            if( email.size( ) > 1 )
            {
                //cant allow more than one
                Debugger.error( "[Server Config] Error reading <EmailSettings> entry - only one <EmailSettings> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( email.size( ) == 1 )
            {
                // Marks that an EmailSettings entry exists; printConfig writes the block only when
                // this is true.
                emailSettingsEnabled = true;
                Element settings = ( Element ) email.get( 0 );
                // optional date format
                try
                {
                    // DateFormat is optional: with no such child, get(0) throws
                    // IndexOutOfBoundsException, and the outer Throwable catch treats it as no
                    // format given.
                    dateFormat = XML14Util.getTextContent( ( Element ) getChildrenByName( settings, "DateFormat" ).get( 0 ) );
                    try
                    {
                        // MasterLog.setDateFormat applies the pattern and returns sample text; if
                        // it throws, the bad pattern is logged but dateFormat still holds it.
                        String example = MasterLog.setDateFormat( dateFormat );
                        Debugger.info( "[Server Config] Email log date format: (sample) " + example );
                    }
                    catch( Exception e )
                    {
                        Debugger.error( "[Server Config] Email log date format invalid: " + dateFormat + " (" + e.getMessage( ) + ")" );
                    }
                }
                catch( Throwable e )
                {
                    // no date format given
                }

                // SmtpHost and SmtpPort are required; a missing SmtpHost tag surfaces as an
                // exception in getTextContent.
                emailError = " (invalid or missing <SmtpHost> tag)";
                smtpHost = XML14Util.getTextContent( getChildByName( settings, "SmtpHost" ) );
                emailError = " (invalid or missing <SmtpPort> tag)";
                String porty = XML14Util.getTextContent( getChildByName( settings, "SmtpPort" ) );
                // The port is parsed without trimming, so whitespace inside the tag fails with
                // NumberFormatException and the error names SmtpPort.
                smtpPort = Integer.parseInt( porty );

                smtpUser = "";
                smtpPassword = "";
                smtpAuthentication = false;
                // Authentication is switched on by the presence of SmtpUser; its password is read
                // as SmtpPass or SecureSmtpPass and is null when neither exists.
                if( getChildByName( settings, "SmtpUser" ) != null )
                {
                    smtpAuthentication = true;
                    emailError = " (invalid or missing <SmtpUser> tag)";
                    smtpUser = XML14Util.getTextContent( getChildByName( settings, "SmtpUser" ) );
                    emailError = " (invalid or missing <SmtpPass> tag)";

                    smtpPassword = getPlaintextOrEncryptedPassword( settings, "SmtpPass" );
                }

                emailError = " (invalid or missing <SmtpFromEmail> tag)";
                smtpFromEmail = XML14Util.getTextContent( getChildByName( settings, "SmtpFromEmail" ) );
                emailError = " (invalid or missing <SmtpFromName> tag)";
                smtpFromName = XML14Util.getTextContent( getChildByName( settings, "SmtpFromName" ) );

                emailError = " (invalid or missing <SmtpTLS> tag)";
                // SmtpTLS and SmtpSSL must both be present; the text on, in any case, means
                // enabled, anything else disabled.
                smtpTLS = ( XML14Util.getTextContent( getChildByName( settings, "SmtpTLS" ) ).equalsIgnoreCase( "on" ) );
                emailError = " (invalid or missing <SmtpSSL> tag)";
                smtpSSL = ( XML14Util.getTextContent( getChildByName( settings, "SmtpSSL" ) ).equalsIgnoreCase( "on" ) );
                // Cleared after the last required tag so the template error message below carries
                // no stale tag name when everything was read.
                emailError = "";

                Debugger.info( "[Server Config] Email Settings: " + smtpHost + ":" + smtpPort + " (" + ( ( smtpAuthentication ) ? "authenticated" : "not authenticated" ) + ") (" + ( ( smtpSSL ) ? "SSL" : "no SSL" ) + ") (" + ( ( smtpTLS ) ? "TLS" : "no TLS" ) + ")" );
            }
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <EmailSettings> entry" + emailError );
            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        // load email templates
        try
        {
            // Templates are loaded on every call, whether or not EmailSettings was present; a
            // failure is only logged and never ends the JVM.
            EmailTemplates.loadTemplates( );
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading Email Templates " + emailError );
        }

        //read technician activity log settings
        try
        {
            // Zero TechnicianActivityLog entries turn all technician logging off; one entry is
            // read; two or more are an error and the flags keep their previous values.
            ArrayList activityLog = getChildrenByName( root, "TechnicianActivityLog" );
            if( activityLog.size( ) > 1 )
            {
                //cant allow more than one
                Debugger.error( "[Server Config] Error reading <TechnicianActivityLog> entry - only one <TechnicianActivityLog> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( activityLog.size( ) == 0 )
            {
                // The address is set to null here, while a single entry without LogToEmail sets it
                // to an empty string.
                logTechEmail = false;
                logTechEmailAddress = null;
                logFilePerTech = false;
                logTechToFile = false;
                logTechLogins = false;
                logTechLogouts = false;
                logTechJoins = false;
                logTechLeaves = false;
                logTechRemoteJoins = false;
                logTechRemoteLeaves = false;
            }
            else if( activityLog.size( ) == 1 )
            {
                Element settings = ( Element ) activityLog.get( 0 );

                Element child = getChildByName( settings, "LogToFile" );
                if( child != null )
                {
                    if( XML14Util.getTextContent( child ).equalsIgnoreCase( "on" ) )
                    {
                        logTechToFile = true;
                        Debugger.info( "[Server Config] Logging technician activity to one file" );
                    }
                    else
                    {
                        logTechToFile = false;
                    }
                }
                else
                {
                    logTechToFile = false;
                }

                child = getChildByName( settings, "LogToFilePerTechnician" );
                if( child != null )
                {
                    if( XML14Util.getTextContent( child ).equalsIgnoreCase( "on" ) )
                    {
                        logFilePerTech = true;
                        Debugger.info( "[Server Config] Logging technician activity to file per technician" );
                    }
                    else
                    {
                        logFilePerTech = false;
                    }
                }
                else
                {
                    logFilePerTech = false;
                }

                // The presence of LogToEmail enables email logging, and its text is taken as the
                // address as is.
                child = getChildByName( settings, "LogToEmail" );
                if( child != null )
                {
                    logTechEmail = true;
                    logTechEmailAddress = XML14Util.getTextContent( child );
                    Debugger.info( "[Server Config] Logging technician activity to email address " + logTechEmailAddress );
                }
                else
                {
                    logTechEmail = false;
                    logTechEmailAddress = "";
                }

                // With a WhatToLog child, each event is logged only when its own child says on;
                // missing children mean off.
                child = getChildByName( settings, "WhatToLog" );
                if( child != null )
                {
                    Element childchild = getChildByName( child, "Logins" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logTechLogins = true;
                            Debugger.info( "[Server Config] Logging technician login activity" );
                        }
                        else
                            logTechLogins = false;
                    }
                    else
                    {
                        logTechLogins = false;
                    }

                    childchild = getChildByName( child, "Logouts" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logTechLogouts = true;
                            Debugger.info( "[Server Config] Logging technician logout activity" );
                        }
                        else
                            logTechLogouts = false;
                    }
                    else
                        logTechLogouts = false;

                    childchild = getChildByName( child, "JoinCustomer" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logTechJoins = true;
                            Debugger.info( "[Server Config] Logging technician join customer activity" );
                        }
                        else
                            logTechJoins = false;
                    }
                    else
                        logTechJoins = false;

                    childchild = getChildByName( child, "LeaveCustomer" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logTechLeaves = true;
                            Debugger.info( "[Server Config] Logging technician leave customer activity" );
                        }
                        else
                            logTechLeaves = false;
                    }
                    else
                        logTechLeaves = false;

                    childchild = getChildByName( child, "JoinRemote" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logTechRemoteJoins = true;
                            Debugger.info( "[Server Config] Logging technician join remote activity" );
                        }
                        else
                            logTechRemoteJoins = false;
                    }
                    else
                        logTechRemoteJoins = false;

                    childchild = getChildByName( child, "LeaveRemote" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logTechRemoteLeaves = true;
                            Debugger.info( "[Server Config] Logging technician leave remote activity" );
                        }
                        else
                            logTechRemoteLeaves = false;
                    }
                    else
                        logTechRemoteLeaves = false;
                }
                else
                {
                    // Without a WhatToLog child every technician event is logged. printConfig
                    // always writes a WhatToLog element, so a saved file keeps the individual
                    // flags instead of falling back to this all-on default.
                    logTechLogins = true;
                    logTechLogouts = true;
                    logTechJoins = true;
                    logTechLeaves = true;
                    logTechRemoteJoins = true;
                    logTechRemoteLeaves = true;
                }
            }
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <TechnicianActivityLog> entry" );
            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        //read customer activity log settings
        try
        {
            // Same structure as the technician log: zero entries clear everything, exactly one is
            // read, and more than one is an error.
            ArrayList activityLog = getChildrenByName( root, "CustomerActivityLog" );
            if( activityLog.size( ) > 1 )
            {
                //cant allow more than one
                Debugger.error( "[Server Config] Error reading <CustomerActivityLog> entry - only one <CustomerActivityLog> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( activityLog.size( ) == 0 )
            {
                logCustEmail = false;
                logCustEmailAddress = null;
                logFilePerCust = false;
                logCustToFile = false;
                logCustJoinQueue = false;
                logCustLeaveQueue = false;
                logCustJoins = false;
                logCustLeaves = false;
            }
            else if( activityLog.size( ) == 1 )
            {
                Element settings = ( Element ) activityLog.get( 0 );

                // The text on, ignoring case, enables single-file queue logging; any other text or
                // a missing tag disables it.
                Element child = getChildByName( settings, "LogToFile" );
                if( child != null )
                {
                    if( XML14Util.getTextContent( child ).equalsIgnoreCase( "on" ) )
                    {
                        logCustToFile = true;
                        Debugger.info( "[Server Config] Logging queue activity to one file" );
                    }
                    else
                        logCustToFile = false;
                }
                else
                {
                    logCustToFile = false;
                }

                // Customer per-file logging reads the tag LogToFilePerTechnician as well, and
                // printConfig writes the same name back for logFilePerCust, so the two stay in
                // step.
                child = getChildByName( settings, "LogToFilePerTechnician" );
                if( child != null )
                {
                    if( XML14Util.getTextContent( child ).equalsIgnoreCase( "on" ) )
                    {
                        logFilePerCust = true;
                        Debugger.info( "[Server Config] Logging queue activity to file per technician" );
                    }
                    else
                        logFilePerCust = false;
                }
                else
                {
                    logFilePerCust = false;
                }

                // When LogToEmail is absent only the flag is cleared; logCustEmailAddress keeps
                // its previous value.
                child = getChildByName( settings, "LogToEmail" );
                if( child != null )
                {
                    logCustEmail = true;
                    logCustEmailAddress = XML14Util.getTextContent( child );
                    Debugger.info( "[Server Config] Logging queue activity to email address " + logCustEmailAddress );
                }
                else
                {
                    logCustEmail = false;
                }

                // Each queue event needs its own child with text on; missing children mean off.
                child = getChildByName( settings, "WhatToLog" );
                if( child != null )
                {
                    Element childchild = getChildByName( child, "JoinQueue" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logCustJoinQueue = true;
                            Debugger.info( "[Server Config] Logging queue join activity" );
                        }
                        else
                            logCustJoinQueue = false;
                    }
                    else
                    {
                        logCustJoinQueue = false;
                    }

                    childchild = getChildByName( child, "LeaveQueue" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logCustLeaveQueue = true;
                            Debugger.info( "[Server Config] Logging queue leave activity" );
                        }
                        else
                            logCustLeaveQueue = false;
                    }
                    else
                        logCustLeaveQueue = false;

                    childchild = getChildByName( child, "JoinTechnician" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logCustJoins = true;
                            Debugger.info( "[Server Config] Logging queue technician join activity" );
                        }
                        else
                            logCustJoins = false;
                    }
                    else
                        logCustJoins = false;

                    childchild = getChildByName( child, "LeaveTechnician" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            logCustLeaves = true;
                            Debugger.info( "[Server Config] Logging queue leave technician activity" );
                        }
                        else
                            logCustLeaves = false;
                    }
                    else
                        logCustLeaves = false;
                }
                else
                {
                    // Without WhatToLog all customer events are off, the opposite of the
                    // technician section's default.
                    logCustJoinQueue = false;
                    logCustLeaveQueue = false;
                    logCustJoins = false;
                    logCustLeaves = false;
                }
            }
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <CustomerActivityLog> entry" );
            if( ALLOW_JVM_QUIT )System.exit( 1 );
        }

        //status page settings
        try
        {
            // A single StatusPage entry enables the page; with no entry statusPage keeps its
            // previous value, and with more than one only an error is logged.
            ArrayList status = getChildrenByName( root, "StatusPage" );
            if( status.size( ) > 1 )
            {
                //cant allow more than one
                Debugger.error( "[Server Config] Error reading <StatusPage> entry - only one <StatusPage> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( status.size( ) == 1 )
            {
                Element settings = ( Element ) status.get( 0 );
                // Set before the restrictions are parsed, so the page is enabled even when a
                // restriction below fails.
                statusPage = true;

                ArrayList restrictions = getChildrenByName( settings, "StatusPageRestriction" );
                // The array is sized to the number of StatusPageRestriction children and later
                // replaced by null when there are none.
                statusPageRestrictions = new PatternWrapper[ restrictions.size( ) ];
                StringBuffer sb = new StringBuffer( );

                for( int k = 0; k < restrictions.size( );k++ )
                {
                    Element restrict = ( Element ) restrictions.get( k );

                    try
                    {
                        statusPageRestrictions[ k ] = new PatternWrapper( XML14Util.getTextContent( restrict ).trim( ), false );
                        sb.append( new StringBuffer( ).append( "\t(Allowed Network) " ).append( XML14Util.getTextContent( restrict ).trim( ) ).append( "\n" ).toString( ) );
                    }
                    catch( Exception e )
                    {
                        // Raised for a pattern the wrapper rejects; the outer catch of this
                        // section handles it, logs the generic StatusPage error and may end the
                        // JVM.
                        throw new ServerStartFailureException( new StringBuffer( ).append( "Invalid StatusPageRestriction: " ).append( XML14Util.getTextContent( restrict ) ).toString( ), e );
                    }
                }

                // An empty list becomes null, meaning no restriction patterns; otherwise the
                // collected lines are logged.
                if( statusPageRestrictions.length == 0 )
                    statusPageRestrictions = null;
                else
                    Debugger.info( new StringBuffer( ).append( "[Server Config]" ).append( "Status Page Restrictions:\n" ).append( sb ).toString( ) );
            }
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <StatusPage> entry" );
            if( ALLOW_JVM_QUIT )System.exit( 1 );
        }

        //LDAP Specific Settings
        try
        {
            // One LDAPAuthentication entry enables LDAP, and inside it LDAPHostname and LDAPPort
            // must each appear exactly once; the username, password, mechanism and SSL children
            // are optional, but UseSSL requires a TrustKeyStore.
            ArrayList ldap = getChildrenByName( root, "LDAPAuthentication" );
            if( ldap.size( ) > 1 )
            {
                Debugger.error( "[Server Config] Error reading <LDAPAuthentication> entry - only one <LDAPAuthentication> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( ldap.size( ) == 1 )
            {
                Element settings = ( Element ) ldap.get( 0 );
                ldapEnable = true;

                ArrayList hostname = getChildrenByName( settings, "LDAPHostname" );
                ArrayList port = getChildrenByName( settings, "LDAPPort" );
                ArrayList authenticationMechanism = getChildrenByName( settings, "AuthenticationMechanism" );
                ArrayList useSSL = getChildrenByName( settings, "UseSSL" );
                ArrayList trustStore = getChildrenByName( settings, "TrustKeyStore" );

                // Username is optional and, when absent, keeps its previous value; the password
                // may be plain or Secure and becomes null when neither tag exists.
                Element childchild = getChildByName( settings, "LDAPUsername" );
                if( childchild != null )
                    ldapUsername = XML14Util.getTextContent( childchild );

                //support both plaintext and encrypted passwords
                ldapPassword = getPlaintextOrEncryptedPassword( settings, "LDAPPassword" );

                // A missing or duplicated hostname is logged, and without ALLOW_JVM_QUIT
                // ldapHostname keeps its previous value.
                if( hostname.size( ) == 0 )
                {
                    Debugger.error( "[Server Config] Invalid <LDAPAuthentication> entry: <LDAPHostname> cannot be empty" );
                    if( ALLOW_JVM_QUIT )
                        System.exit( 1 );
                }
                else if( hostname.size( ) > 1 )
                {
                    Debugger.error( "[Server Config] Invalid <LDAPAuthentication> entry: only one <LDAPHostname> entry allowed" );
                    if( ALLOW_JVM_QUIT )
                        System.exit( 1 );
                }
                else
                {
                    ldapHostname = XML14Util.getTextContent( ( Element ) hostname.get( 0 ) );
                    Debugger.info( "[Server Config] LDAP Authentication Server = " + ldapHostname );
                }

                if( port.size( ) == 0 )
                {
                    Debugger.error( "[Server Config] Invalid <LDAPAuthentication> entry: <LDAPPort> cannot be empty" );
                    if( ALLOW_JVM_QUIT )
                        System.exit( 1 );
                }
                else if( port.size( ) > 1 )
                {
                    Debugger.error( "[Server Config] Invalid <LDAPAuthentication> entry: only one <LDAPPort> entry allowed" );
                    if( ALLOW_JVM_QUIT )
                        System.exit( 1 );
                }
                else
                {
                    String portString = XML14Util.getTextContent( ( Element ) port.get( 0 ) );
                    try
                    {
                        // A non-numeric port is logged, ldapPort keeps its previous value, 0 on a
                        // fresh instance, and that value is still printed on the next line.
                        ldapPort = Integer.parseInt( portString );
                    }
                    catch( Throwable t )
                    {
                        Debugger.error( "[Server Config] Invalid <LDAPAuthentication> entry: <LDAPPort> must be a valid integer" );
                        if( ALLOW_JVM_QUIT )
                            System.exit( 1 );
                    }

                    Debugger.info( "[Server Config] LDAP Authentication Port = " + ldapPort );
                }

                // Only the first AuthenticationMechanism is used, trimmed; with none, the field
                // keeps its previous value, null on a fresh instance.
                if( authenticationMechanism.size( ) > 0 )
                {
                    ldapAuthentication = XML14Util.getTextContent( ( Element ) authenticationMechanism.get( 0 ) );
                    if( ldapAuthentication != null )
                        ldapAuthentication = ldapAuthentication.trim( );
                }

                // UseSSL acts as a presence flag, its content is ignored, which is why printConfig
                // writes it as an empty element.
                if( useSSL.size( ) > 0 )
                {
                    ldapEnableSSL = true;
                    if( trustStore.size( ) > 0 )
                    {
                        ldapTrustKeyStore = XML14Util.getTextContent( ( Element ) trustStore.get( 0 ) );
                        if( ldapTrustKeyStore != null )
                            ldapTrustKeyStore = ldapTrustKeyStore.trim( );
                    }
                    else
                    {
                        Debugger.error( "[Server Config] Invalid <LDAPAuthentication> entry: <TrustKeyStore> must be specified if SSL is used" );
                        if( ALLOW_JVM_QUIT )
                            System.exit( 1 );
                    }
                }

                // Summary of the LDAP setup; the mechanism and SSL parts are added only when set.
                Debugger.info( "[Server Config] LDAP Server Configured: " + ( ( ldapAuthentication != null ) ? ( "'" + ldapAuthentication + "' " ) : ( "" ) ) + "LDAP Authentication on " + ldapHostname + ":" + ldapPort + ( ( ldapEnableSSL ) ? ( " using SSL with keystore location " + ldapTrustKeyStore ) : ( "" ) ) );
            }
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Error reading <LDAPAuthentication> entry" );
            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        //userInfo settings
        userInfoRequestDomain = false;
        // All five flags are reset each load, so a tag that disappears from the file turns its
        // option off.
        userInfoRequestURL = false;
        userInfoOperatingSystem = false;
        userInfoUsername = false;
        userInfoCountry = false;
        try
        {
            // Each child is optional: when one is missing, getChildByName returns null and the
            // resulting null-pointer or index exception is swallowed, leaving that flag false.
            Element child = getChildByName( root, "UserInfo" );
            if( child != null )
            {
                try
                {
                    // The info line runs after any successful read, whatever the value, so it also
                    // appears when the tag says off.
                    userInfoRequestDomain = XML14Util.getTextContent( getChildByName( child, "ShowRequestDomain" ) ).trim( ).equalsIgnoreCase( "on" );
                    Debugger.info( "[Server Config] Showing request domain for all customers" );
                }
                catch( ArrayIndexOutOfBoundsException e )
                {
                }
                catch( IndexOutOfBoundsException e2 )
                {
                }
                catch( NullPointerException e3 )
                {
                }

                try
                {
                    userInfoRequestURL = XML14Util.getTextContent( getChildByName( child, "ShowRequestURL" ) ).trim( ).equalsIgnoreCase( "on" );
                    Debugger.info( "[Server Config] Showing request URL for all customers" );
                }
                catch( ArrayIndexOutOfBoundsException e )
                {
                }
                catch( IndexOutOfBoundsException e2 )
                {
                }
                catch( NullPointerException e3 )
                {
                }

                try
                {
                    userInfoOperatingSystem = XML14Util.getTextContent( getChildByName( child, "ShowOperatingSystem" ) ).trim( ).equalsIgnoreCase( "on" );
                    Debugger.info( "[Server Config] Showing operating system for all customers" );
                }
                catch( ArrayIndexOutOfBoundsException e )
                {
                }
                catch( IndexOutOfBoundsException e2 )
                {
                }
                catch( NullPointerException e3 )
                {
                }

                try
                {
                    userInfoUsername = XML14Util.getTextContent( getChildByName( child, "ShowOSUsername" ) ).trim( ).equalsIgnoreCase( "on" );
                    Debugger.info( "[Server Config] Showing operating system username for all customers" );
                }
                catch( ArrayIndexOutOfBoundsException e )
                {
                }
                catch( IndexOutOfBoundsException e2 )
                {
                }
                catch( NullPointerException e3 )
                {
                }

                try
                {
                    userInfoCountry = XML14Util.getTextContent( getChildByName( child, "ShowOSCountry" ) ).trim( ).equalsIgnoreCase( "on" );
                    Debugger.info( "[Server Config] Showing operating system country for all customers" );
                }
                catch( ArrayIndexOutOfBoundsException e )
                {
                }
                catch( IndexOutOfBoundsException e2 )
                {
                }
                catch( NullPointerException e3 )
                {
                }
            }
        }
        catch( ArrayIndexOutOfBoundsException e )
        {
        }
        catch( IndexOutOfBoundsException e2 )
        {
        }
        catch( NullPointerException e3 )
        {
        }

        //get master ip list
        ArrayList children = getChildrenByName( root, "IP" );
        // Every IP tag is kept trimmed in document order; no IP tags leaves ipList null.
        ipList = new String[ children.size( ) ];

        for( int i = 0; i < children.size( );i++ )
        {
            Element child = ( Element ) children.get( i );
            ipList[ i ] = XML14Util.getTextContent( child ).trim( );
        }

        if( ipList.length == 0 )
            ipList = null;

        //get port list
        ArrayList portChildren = getChildrenByName( root, "Port" );
        // Each Port tag is parsed after trimming. For tags 80 and 443 the result is {80, 443}; a
        // tag reading Auto, in any case, sets the list to null and stops the loop.
        portList = new int[ portChildren.size( ) ];

        for( int i = 0; i < portChildren.size( );i++ )
        {
            Element child = ( Element ) portChildren.get( i );

            try
            {
                // The text is trimmed before both the Auto check and the number parse, so
                // surrounding whitespace is accepted.
                if( XML14Util.getTextContent( child ).trim( ).equalsIgnoreCase( "Auto" ) )
                {
                    portList = null;
                    break;
                }

                // Tags after an Auto entry are not read at all because of the break above.
                portList[ i ] = Integer.parseInt( XML14Util.getTextContent( child ).trim( ) );
            }
            catch( Exception e )
            {
                // Without ALLOW_JVM_QUIT an invalid entry leaves 0 at its position and the loop
                // continues with the next tag.
                Debugger.error( "[Server Config] Invalid TechServer port: " + XML14Util.getTextContent( child ) );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
        }

        //session summary
        try
        {
            // One SessionSummary entry enables summaries and reads its optional children; no entry
            // sets sessionSummaryEnabled false but leaves the other summary fields as they were;
            // two or more only log an error.
            ArrayList summary = getChildrenByName( root, "SessionSummary" );
            if( summary.size( ) > 1 )
            {
                Debugger.error( "[Server Config] Error reading <SessionSummary> entry - only one <SessionSummary> entry allowed" );
                if( ALLOW_JVM_QUIT )
                    System.exit( 1 );
            }
            else if( summary.size( ) == 1 )
            {
                Element settings = ( Element ) summary.get( 0 );
                sessionSummaryEnabled = true;

                // Each Include and Skip child is on only when its text is on, ignoring case; a
                // missing child means off.
                Element childchild = getChildByName( settings, "IncludeTechComments" );
                if( childchild != null )
                {
                    if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                    {
                        sessionSummaryTechComment = true;
                        Debugger.info( "[Server Config] Technician Comments Enabled" );
                    }
                    else
                    {
                        sessionSummaryTechComment = false;
                    }
                }
                else
                {
                    sessionSummaryTechComment = false;
                }

                childchild = getChildByName( settings, "SkipAllowed" );
                if( childchild != null )
                {
                    if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                    {
                        sessionSummaryAllowSkip = true;
                        Debugger.info( "[Server Config] Session Summary Skip Allowed" );
                    }
                    else
                        sessionSummaryAllowSkip = false;
                }
                else
                    sessionSummaryAllowSkip = false;

                childchild = getChildByName( settings, "IncludeChat" );
                if( childchild != null )
                {
                    if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                    {
                        sessionSummaryChat = true;
                        Debugger.info( "[Server Config] Session Chat Summary Enabled" );
                    }
                    else
                    {
                        sessionSummaryChat = false;
                    }
                }
                else
                {
                    sessionSummaryChat = false;
                }

                childchild = getChildByName( settings, "IncludeCustomerDetails" );
                if( childchild != null )
                {
                    if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                    {
                        sessionSummaryCustomer = true;
                        Debugger.info( "[Server Config] Session Customer Details Summary Enabled" );
                    }
                    else
                    {
                        sessionSummaryCustomer = false;
                    }
                }
                else
                {
                    sessionSummaryCustomer = false;
                }

                // Only the first EmailSummary element is read; its presence enables summary email
                // even when it has no children.
                ArrayList emailList = getChildrenByName( settings, "EmailSummary" );

                if( emailList.size( ) > 0 )
                {
                    Element email = ( Element ) emailList.get( 0 );

                    sessionSummaryEmailEnabled = true;
                    // An Email child supplies a fixed recipient address, stored as written.
                    childchild = getChildByName( email, "Email" );
                    if( childchild != null )
                    {
                        sessionSummaryArbEmail = true;
                        sessionSummaryArbEmailAddress = XML14Util.getTextContent( childchild );
                        Debugger.info( "[Server Config] Session Summary Email Enabled: '" + sessionSummaryArbEmailAddress + "'" );
                    }
                    else
                    {
                        sessionSummaryArbEmail = false;
                    }

                    childchild = getChildByName( email, "TechnicianEmail" );
                    if( childchild != null )
                    {
                        if( XML14Util.getTextContent( childchild ).equalsIgnoreCase( "on" ) )
                        {
                            sessionSummaryEmailTech = true;
                            Debugger.info( "[Server Config] Session Technician Email Enabled." );
                        }
                        else
                        {
                            sessionSummaryEmailTech = false;
                        }
                    }
                    else
                    {
                        sessionSummaryEmailTech = false;
                    }

                    // The presence of CustomerEmailDetail enables the customer copy and its text
                    // is stored as the detail setting.
                    childchild = getChildByName( email, "CustomerEmailDetail" );
                    if( childchild != null )
                    {
                        sessionSummaryCustEmail = true;
                        sessionSummaryEmailCustDetail = XML14Util.getTextContent( childchild );
                        Debugger.info( "[Server Config] Session Customer Email Enabled: Detail '" + sessionSummaryEmailCustDetail + "'" );
                    }
                    else
                    {
                        sessionSummaryCustEmail = false;
                    }
                }
                else
                {
                    sessionSummaryEmailEnabled = false;
                }
            }
            else
                sessionSummaryEnabled = false;
        }
        catch( Exception e )
        {
            Debugger.error( "[Server Config] Invalid SessionSummary Entry" );

            if( ALLOW_JVM_QUIT )
                System.exit( 1 );
        }

        //get restriction list
        StringBuffer sb = new StringBuffer( );
        // Not wrapped in a try block: an invalid pattern throws ServerStartFailureException out of
        // loadConfig, so LogInfo and CustomerAuthentication are then not processed.
        ArrayList restrictionChildren = getChildrenByName( root, "TechRestriction" );
        techRestrictions = new PatternWrapper[ restrictionChildren.size( ) ];

        for( int i = 0; i < restrictionChildren.size( );i++ )
        {
            Element child = ( Element ) restrictionChildren.get( i );

            try
            {
                // Each restriction is trimmed and compiled with the flag false, the same way the
                // filters above are built.
                techRestrictions[ i ] = new PatternWrapper( XML14Util.getTextContent( child ).trim( ), false );
                sb.append( new StringBuffer( ).append( "\t(Allowed Network) " ).append( XML14Util.getTextContent( child ).trim( ) ).append( "\n" ).toString( ) );
            }
            catch( Exception e )
            {
                throw new ServerStartFailureException( new StringBuffer( ).append( "Invalid TechRestriction: " ).append( XML14Util.getTextContent( child ) ).toString( ), e );
            }
        }

        // An empty list becomes null, so null means no technician network restriction.
        if( techRestrictions.length == 0 )
        {
            techRestrictions = null;
        }
        else
        {
            Debugger.info( new StringBuffer( ).append( "[Server Config]" ).append( "Technician Client Network Restrictions:\n" ).append( sb ).toString( ) );
        }

        //processes INFO level logging
        ArrayList logInfoChildren = getChildrenByName( root, "LogInfo" );
        // Only the first LogInfo tag counts, and a missing tag leaves logInfo and the global
        // Debugger.PRINT_INFO unchanged.
        if( logInfoChildren.size( ) > 0 )
        {
            Element node = ( Element ) logInfoChildren.get( 0 );
            if( XML14Util.getTextContent( node ).trim( ).equalsIgnoreCase( "on" ) )
            {
                logInfo = true;
            }
            else
            {
                // The notice is logged before printing is switched off, so it is still shown; from
                // then on Debugger.PRINT_INFO is false for the whole process.
                Debugger.info( "[Server Config] INFO level logging disabled" );
                Debugger.PRINT_INFO = false;
                logInfo = false;
            }
        }

        //processes for customer password
        ArrayList authChildren = getChildrenByName( root, "CustomerAuthentication" );
        // The queue password comes from the first CustomerPassword inside the first
        // CustomerAuthentication; either being missing disables it.
        if( authChildren.size( ) > 0 )
        {
            Element node = ( Element ) authChildren.get( 0 );
            authChildren = getChildrenByName( node, "CustomerPassword" );
            if( authChildren.size( ) > 0 )
            {
                Element passwordNode = ( Element ) authChildren.get( 0 );
                // The trimmed text is stored as plain text; there is no Secure variant for this
                // password.
                String password = XML14Util.getTextContent( passwordNode ).trim( );
                Debugger.info( "[Server Config] Customer authentication password enabled" );
                enabledQueuePassword = true;
                queuePassword = password;
            }
            else
            {
                enabledQueuePassword = false;
            }
        }
        else
        {
            enabledQueuePassword = false;
        }
    }

    /**
     * Overwrites the file with the full printConfig output encoded as UTF-8.
     */
    public void saveToConfig( File file ) throws IOException
    {
        String config = printConfig( );

        FileOutputStream fout = new FileOutputStream( file );
        fout.write( config.getBytes( "UTF8" ) );
        fout.flush( );
        fout.flush( );
        fout.close( );
    }

    /**
     * Shorthand for a tag at one tab of indentation, the level of direct children of the root.
     */
    private void appendXmlTag( StringBuffer sb, String tag, String contents )
    {
        appendXmlTag( sb, tag, contents, 1 );
    }

    /**
     * Writes the given number of tabs, the tag, the escaped contents and the closing tag with a
     * newline. The five XML special characters are replaced by entities, so a contents string of
     * a<b & c becomes a&lt;b &amp; c. contents must not be null, since toCharArray is called on
     * it.
     */
    private void appendXmlTag( StringBuffer sb, String tag, String contents, int tabs )
    {
        for( int i = 0; i < tabs;i++ )
        {
            sb.append( '\t' );
        }

        sb.append( "<" ).append( tag ).append( ">" );
        char[] cs = contents.toCharArray( );
        for( int i = 0; i < cs.length;i++ )
        {
            char c = cs[ i ];
            if( c == '&' )
                sb.append( "&amp;" );
            else if( c == '<' )
                sb.append( "&lt;" );
            else if( c == '>' )
                sb.append( "&gt;" );
            else if( c == '"' )
                sb.append( "&quot;" );
            else if( c == '\'' )
                sb.append( "&apos;" );
            else
                sb.append( c );
        }
        sb.append( "</" ).append( tag ).append( ">\n" );
    }

    /**
     * Builds the XML text from the current fields, in an order that loadConfig reads back. The
     * root name follows the same three flags as loading, with SimpleSuite as the fallback, and
     * every password except the customer one is written as a Secure tag through encryptPass.
     */
    public String printConfig( )
    {
        StringBuffer buffer = new StringBuffer( );

        // Leading text captured by getComment, such as the XML declaration, is written first so it
        // sits before the root start tag again.
        if( comment != null )
        {
            buffer.append( comment ).append( "\n" );
        }

        //tag
        if( simplehelp )
            buffer.append( "<SimpleHelp>\n" );
        else if( simplegateway )
            buffer.append( "<SimpleGateway>\n" );
        else
            buffer.append( "<SimpleSuite>\n" );

        //per server service tags
        buffer.append( "\t<ServerFeatures>\n" );

        // ServerFeatures is always written with explicit on and off values, so on reload the
        // file's setting overrides the defaults that come from the root tag.
        if( enabledRemoteAccess )
            appendXmlTag( buffer, "RemoteAccess", "on", 2 );
        else
            appendXmlTag( buffer, "RemoteAccess", "off", 2 );
        if( enabledRemoteSupport )
            appendXmlTag( buffer, "RemoteSupport", "on", 2 );
        else
            appendXmlTag( buffer, "RemoteSupport", "off", 2 );

        // After this, the LogInfo tag is written only when logInfo is true, and the master
        // password only when not null, as an encrypted SecurePassword tag.
        buffer.append( "\t</ServerFeatures>\n" );

        //LogInfo tag
        if( logInfo )
            appendXmlTag( buffer, "LogInfo", "On" );

        //password tag
        if( serverPassword != null )
            appendXmlTag( buffer, "SecurePassword", encryptPass( serverPassword ) );

        //port tags
        if( portList != null )
        {
            // A null portList, the Auto case, writes no Port tags, so reloading such a file gives
            // an empty array instead of null.
            for( int i = 0; i < portList.length;i++ )
            {
                appendXmlTag( buffer, "Port", new StringBuffer( ).append( portList[ i ] ).toString( ) );
            }
        }

        //ip tags
        if( ipList != null )
        {
            for( int i = 0; i < ipList.length;i++ )
            {
                appendXmlTag( buffer, "IP", new StringBuffer( ).append( ipList[ i ] ).toString( ) );
            }
        }

        // Zero timeouts are left out; loading a file without these tags sets them to 0 again.
        if( appearWaitMS != 0L )
        {
            appendXmlTag( buffer, "MachineAppearTimeoutMS", new StringBuffer( ).append( appearWaitMS ).toString( ) );
        }

        if( connectWaitMS != 0L )
        {
            appendXmlTag( buffer, "MachineConnectTimeoutMS", new StringBuffer( ).append( connectWaitMS ).toString( ) );
        }

        // Written as an empty element because loadConfig only checks that it exists.
        if( stopButDontRemoveServices )
        {
            buffer.append( "\t<StopRemoteServicesOnly/>\n" );
        }

        //group tags
        for( int i = 0; i < groups.length;i++ )
        {
            // Groups are written before technicians, matching the order in which loadConfig needs
            // them.
            TechGroup group = groups[ i ];
            buffer.append( "\t<TechnicianGroup>\n" );

            // The four permission tags below are always written with explicit on or off values.
            appendXmlTag( buffer, "Name", group.getName( ), 2 );

            //set anonymous
            if( group.allowAnonymousLogins )
                appendXmlTag( buffer, "AnonymousLogins", "on", 2 );
            else
                appendXmlTag( buffer, "AnonymousLogins", "off", 2 );

            //set install persistent
            if( group.canInstallPersistentConnection( ) )
                appendXmlTag( buffer, "InstallServices", "on", 2 );
            else
                appendXmlTag( buffer, "InstallServices", "off", 2 );

            //set remote support
            if( group.isAllowSH( ) )
                appendXmlTag( buffer, "RemoteSupport", "on", 2 );
            else
                appendXmlTag( buffer, "RemoteSupport", "off", 2 );

            //set remote access
            if( group.isAllowSG( ) )
                appendXmlTag( buffer, "RemoteAccess", "on", 2 );
            else
                appendXmlTag( buffer, "RemoteAccess", "off", 2 );

            //set password for group
            if( group.isPassword )
            {
                // A password-protected group without a password text is written as an empty plain
                // Password tag, which loadConfig reads first since plain tags win.
                if( group.getPassword( ) != null )
                {
                    appendXmlTag( buffer, "SecurePassword", encryptPass( group.getPassword( ).trim( ) ), 2 );
                }
                else
                {
                    appendXmlTag( buffer, "Password", "", 2 );
                }
            }

            if( group.isLDAP )
            {
                // BaseDN and SearchFilter go in only when set, so a group loaded from an empty
                // LDAP element is written back as an empty LDAP element and stays
                // LDAP-authenticated.
                buffer.append( "\t\t<LDAP>\n" );

                if( group.ldapProperties != null && group.ldapProperties.baseDN != null )
                    appendXmlTag( buffer, "BaseDN", group.ldapProperties.baseDN, 3 );

                if( group.ldapProperties != null && group.ldapProperties.filter != null )
                    appendXmlTag( buffer, "SearchFilter", group.ldapProperties.filter, 3 );

                buffer.append( "\t\t</LDAP>\n" );
            }

            //add filters #ShowMatching
            PatternWrapper[] list = group.showMatching;

            // Each filter is written with the text returned by getRegularExpression, and
            // loadConfig rebuilds a PatternWrapper from that text; a null array writes nothing.
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "ShowMatching", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add filters #HideMatching
            list = group.hideMatching;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "HideMatching", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add filters #ShowMatchingMachines
            list = group.showMatchingMachines;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "ShowMatchingMachines", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add filters #HideMatchingMachines
            list = group.hideMatchingMachines;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "HideMatchingMachines", list[ j ].getRegularExpression( ), 2 );
                }
            }

            buffer.append( "\t</TechnicianGroup>\n" );
        }

        //technician tags
        for( int i = 0; i < this.technicians.length;i++ )
        {
            // Technicians follow the groups so that the GroupMemberOf names written below refer to
            // groups already present in the file.
            TechUser tech = this.technicians[ i ];

            buffer.append( "\t<Technician>\n" );

            appendXmlTag( buffer, "Name", tech.getDefaultName( ), 2 );
            appendXmlTag( buffer, "Login", tech.getLogin( ), 2 );
            // A null technician password writes no tag, which makes loadConfig log the entry as
            // invalid on the next load.
            if( tech.getPassword( ) != null )
                appendXmlTag( buffer, "SecurePassword", encryptPass( tech.getPassword( ) ), 2 );

            String email = tech.getEmail( );
            // An email that is null or only whitespace is left out.
            if( email != null && email.trim( ).length( ) > 0 )
            {
                appendXmlTag( buffer, "Email", email, 2 );
            }

            //add filters #ShowMatching
            PatternWrapper[] list = tech.showMatching;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "ShowMatching", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add filters #HideMatching
            list = tech.hideMatching;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "HideMatching", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add machine filters #ShowMatchingMachines
            list = tech.showMatchingMachines;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "ShowMatchingMachines", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add machine filters #HideMatchingMachines
            list = tech.hideMatchingMachines;
            if( list != null )
            {
                for( int j = 0; j < list.length;j++ )
                {
                    appendXmlTag( buffer, "HideMatchingMachines", list[ j ].getRegularExpression( ), 2 );
                }
            }

            //add group relations
            for( int j = 0; j < tech.groups.length;j++ )
            {
                // Membership is written by group name; loadConfig resolves the names again through
                // getGroupByName.
                appendXmlTag( buffer, "GroupMemberOf", tech.groups[ j ].getName( ), 2 );
            }

            buffer.append( "\t</Technician>\n" );
        }

        // Restrictions are written from getRegularExpression at the root level; a null array
        // writes nothing.
        if( techRestrictions != null && techRestrictions.length > 0 )
        {
            buffer.append( "\n" );
            for( int i = 0; i < techRestrictions.length;i++ )
            {
                appendXmlTag( buffer, "TechRestriction", techRestrictions[ i ].getRegularExpression( ) );
            }
        }


        //status page settings
        if( statusPage )
        {
            buffer.append( "\n\t<StatusPage>\n" );
            if( statusPageRestrictions != null )
            {
                for( int i = 0; i < this.statusPageRestrictions.length;i++ )
                {
                    // Each status page restriction is written through StringBuffer.append(Object),
                    // that is from the PatternWrapper's toString text.
                    appendXmlTag( buffer, "StatusPageRestriction", new StringBuffer( ).append( statusPageRestrictions[ i ] ).toString( ), 2 );
                }
            }
            buffer.append( "\t</StatusPage>\n" );
        }

        //technician activity log settings
        buffer.append( "\n\t<TechnicianActivityLog>\n" );
        // The activity log block is always written, even with every flag off; only flags that are
        // on produce a child tag.
        if( logTechToFile )
            appendXmlTag( buffer, "LogToFile", "On", 2 );
        if( logFilePerTech )
            appendXmlTag( buffer, "LogToFilePerTechnician", "On", 2 );
        if( logTechEmail && logTechEmailAddress != null )
            appendXmlTag( buffer, "LogToEmail", logTechEmailAddress, 2 );
        // WhatToLog is always present, so loadConfig reads each technician event flag from its own
        // child and missing ones mean off; this keeps a save with all events off from reloading as
        // all events on.
        buffer.append( "\t\t<WhatToLog>\n" );
        if( logTechLogins )
            appendXmlTag( buffer, "Logins", "On", 3 );
        if( logTechLogouts )
            appendXmlTag( buffer, "Logouts", "On", 3 );
        if( logTechJoins )
            appendXmlTag( buffer, "JoinCustomer", "On", 3 );
        if( logTechLeaves )
            appendXmlTag( buffer, "LeaveCustomer", "On", 3 );
        if( logTechRemoteJoins )
            appendXmlTag( buffer, "JoinRemote", "On", 3 );
        if( logTechRemoteLeaves )
            appendXmlTag( buffer, "LeaveRemote", "On", 3 );
        buffer.append( "\t\t</WhatToLog>\n" );
        buffer.append( "\t</TechnicianActivityLog>\n" );

        //customer activity log settings
        buffer.append( "\n\t<CustomerActivityLog>\n" );
        // Same layout as the technician block; logFilePerCust is written under the
        // LogToFilePerTechnician tag that loadConfig reads for it.
        if( logCustToFile )
            appendXmlTag( buffer, "LogToFile", "On", 2 );
        if( logFilePerCust )
            appendXmlTag( buffer, "LogToFilePerTechnician", "On", 2 );
        if( logCustEmail && logCustEmailAddress != null )
            appendXmlTag( buffer, "LogToEmail", logCustEmailAddress, 2 );
        // A customer WhatToLog with no children reloads with every queue event off, the same as
        // when it is missing.
        buffer.append( "\t\t<WhatToLog>\n" );
        if( logCustJoinQueue )
            appendXmlTag( buffer, "JoinQueue", "On", 3 );
        if( logCustLeaveQueue )
            appendXmlTag( buffer, "LeaveQueue", "On", 3 );
        if( logCustJoins )
            appendXmlTag( buffer, "JoinTechnician", "On", 3 );
        if( logCustLeaves )
            appendXmlTag( buffer, "LeaveTechnician", "On", 3 );
        buffer.append( "\t\t</WhatToLog>\n" );
        buffer.append( "\t</CustomerActivityLog>\n" );


        //smtp direct settings
        if( emailSettingsEnabled )
        {
            // Written only when an EmailSettings entry was loaded or the flag was set; host, port,
            // sender and both TLS and SSL tags are always included because loadConfig requires
            // them.
            buffer.append( "\n\t<EmailSettings>\n" );
            appendXmlTag( buffer, "SmtpHost", smtpHost, 2 );
            appendXmlTag( buffer, "SmtpPort", new StringBuffer( ).append( smtpPort ).toString( ), 2 );
            // SmtpUser is written only when not blank, and its presence on reload turns SMTP
            // authentication back on.
            if( smtpUser != null && smtpUser.trim( ).length( ) != 0 )
            {
                appendXmlTag( buffer, "SmtpUser", smtpUser, 2 );
                if( smtpPassword != null )
                    appendXmlTag( buffer, "SecureSmtpPass", encryptPass( smtpPassword ), 2 );
            }
            appendXmlTag( buffer, "SmtpFromEmail", smtpFromEmail, 2 );
            appendXmlTag( buffer, "SmtpFromName", smtpFromName, 2 );

            // SSL and TLS are written with explicit On and Off values because loadConfig fails the
            // section when either tag is missing.
            if( smtpSSL )
                appendXmlTag( buffer, "SmtpSSL", "On", 2 );
            else
                appendXmlTag( buffer, "SmtpSSL", "Off", 2 );

            if( smtpTLS )
                appendXmlTag( buffer, "SmtpTLS", "On", 2 );
            else
                appendXmlTag( buffer, "SmtpTLS", "Off", 2 );

            // A stored date format is written even if MasterLog rejected it when it was loaded.
            if( dateFormat != null )
                appendXmlTag( buffer, "DateFormat", dateFormat, 2 );

            buffer.append( "\t</EmailSettings>\n" );
        }

        // The dialog block appears only when at least one option is on; loadConfig treats a
        // missing block as both off.
        if( remoteCustomersTechPresence || remoteMachinesTechPresence )
        {
            buffer.append( "\n\t<TechnicianPresenceDialog>\n" );
            if( remoteCustomersTechPresence )
                appendXmlTag( buffer, "RemoteCustomers", "On", 2 );
            if( remoteMachinesTechPresence )
                appendXmlTag( buffer, "RemoteMachines", "On", 2 );
            buffer.append( "\t</TechnicianPresenceDialog>\n" );
        }

        //processes LDAP Configuration
        if( ldapEnable )
        {
            // LDAPHostname and LDAPPort are always written inside the block because loadConfig
            // requires exactly one of each.
            buffer.append( "\n" );
            buffer.append( "\t<LDAPAuthentication>\n" );
            appendXmlTag( buffer, "LDAPHostname", ldapHostname, 2 );
            appendXmlTag( buffer, "LDAPPort", new StringBuffer( ).append( ldapPort ).toString( ), 2 );
            if( ldapUsername != null )
                appendXmlTag( buffer, "LDAPUsername", ldapUsername, 2 );
            if( ldapPassword != null )
                appendXmlTag( buffer, "SecureLDAPPassword", encryptPass( ldapPassword ), 2 );
            if( ldapAuthentication != null )
                appendXmlTag( buffer, "AuthenticationMechanism", ldapAuthentication, 2 );
            if( ldapEnableSSL )
            {
                // UseSSL is an empty element because loading only checks for its presence;
                // TrustKeyStore follows because SSL requires it.
                appendXmlTag( buffer, "UseSSL", "", 2 );
                appendXmlTag( buffer, "TrustKeyStore", ldapTrustKeyStore, 2 );
            }
            buffer.append( "\t</LDAPAuthentication>\n" );
        }

        //processes userInfo
        buffer.append( "\n" );
        // UserInfo is always written; with every option off it is an empty element, which loads as
        // all off.
        buffer.append( "\t<UserInfo>\n" );
        if( userInfoUsername )
            appendXmlTag( buffer, "ShowOSUsername", "On", 2 );
        if( userInfoOperatingSystem )
            appendXmlTag( buffer, "ShowOperatingSystem", "On", 2 );
        if( userInfoCountry )
            appendXmlTag( buffer, "ShowOSCountry", "On", 2 );
        if( userInfoRequestDomain )
            appendXmlTag( buffer, "ShowRequestDomain", "On", 2 );
        if( userInfoRequestURL )
            appendXmlTag( buffer, "ShowRequestURL", "On", 2 );
        buffer.append( "\t</UserInfo>\n" );

        // Written only when a SessionSummary entry was loaded; the email sub-block is added only
        // when summary email was enabled.
        if( sessionSummaryEnabled )
        {
            buffer.append( "\n" );
            buffer.append( "\t<SessionSummary>\n" );
            if( sessionSummaryTechComment )
                appendXmlTag( buffer, "IncludeTechComments", "On", 2 );
            if( sessionSummaryAllowSkip )
                appendXmlTag( buffer, "SkipAllowed", "On", 2 );
            if( sessionSummaryChat )
                appendXmlTag( buffer, "IncludeChat", "On", 2 );
            if( sessionSummaryCustomer )
                appendXmlTag( buffer, "IncludeCustomerDetails", "On", 2 );
            // An empty EmailSummary element is written when email is enabled but no recipient
            // option is set, and it reloads as email enabled.
            if( sessionSummaryEmailEnabled )
            {
                buffer.append( "\t\t<EmailSummary>\n" );
                if( sessionSummaryArbEmail && sessionSummaryArbEmailAddress != null )
                    appendXmlTag( buffer, "Email", sessionSummaryArbEmailAddress, 3 );
                if( sessionSummaryCustEmail && sessionSummaryEmailCustDetail != null )
                    appendXmlTag( buffer, "CustomerEmailDetail", sessionSummaryEmailCustDetail, 3 );
                if( sessionSummaryEmailTech )
                    appendXmlTag( buffer, "TechnicianEmail", "On", 3 );
                buffer.append( "\t\t</EmailSummary>\n" );
            }
            buffer.append( "\t</SessionSummary>\n" );
        }

        //process customer password
        {
            // CustomerAuthentication is always written; without a password it is empty, which
            // loads with the queue password disabled.
            buffer.append( "\t<CustomerAuthentication>\n" );
            if( enabledQueuePassword )
            {
                // Written in plain text; String.valueOf writes the text null when queuePassword is
                // null.
                appendXmlTag( buffer, "CustomerPassword", String.valueOf( queuePassword ), 2 );
            }
            buffer.append( "\t</CustomerAuthentication>\n" );

        }




        //end tag
        if( simplehelp )
            buffer.append( "</SimpleHelp>\n" );
        else if( simplegateway )
            buffer.append( "</SimpleGateway>\n" );
        else
            buffer.append( "</SimpleSuite>\n" );

        // Returns the complete document; saveToConfig and saveToMessage both use this same text.
        return buffer.toString( );
    }

    /**
     * Appends the configuration XML as the first Message entry, then the details and disclaimer
     * texts, either read from files or taken from the fields; fromMessage reads them back by
     * position 0, 1 and 2.
     */
    public void saveToMessage( Message ret, boolean readConfigFiles )
    {
        ret.append( printConfig( ) );

        // With readConfigFiles each text file is tried first under DEPLOY and then under lib; a
        // read error is printed and that entry is skipped, so the following entry moves up one
        // position.
        if( readConfigFiles )
        {
            try
            {
                File file = new File( "DEPLOY/simplehelpdetails.txt" );
                if( !file.exists( ) )
                    file = new File( "lib/simplehelpdetails.txt" );
                BufferedInputStream bin = new BufferedInputStream( new FileInputStream( file ) );
                // The file content is read with StreamUtils.readAllAvailable and decoded as UTF-8.
                byte[] data = StreamUtils.readAllAvailable( bin );
                bin.close( );
                ret.append( new String( data, "UTF-8" ) );
            }
            catch( Throwable t )
            {
                t.printStackTrace( );
            }
            try
            {
                File file = new File( "DEPLOY/simplehelpdisclaimer.txt" );
                if( !file.exists( ) )
                    file = new File( "lib/simplehelpdisclaimer.txt" );
                BufferedInputStream bin = new BufferedInputStream( new FileInputStream( file ) );
                byte[] data = StreamUtils.readAllAvailable( bin );
                bin.close( );
                ret.append( new String( data, "UTF-8" ) );
            }
            catch( Throwable t )
            {
                t.printStackTrace( );
            }
        }
        else
        {
            // Without file reading the stored field values are appended, which are null until
            // fromMessage has set them.
            ret.append( details );
            ret.append( disclaimer );
        }
    }

    /**
     * Loads the configuration from the first Message entry and, when present, details and
     * disclaimer from the second and third; with saveConfigFiles both texts are also written to
     * disk. loadConfig runs first, so a parse error leaves details and disclaimer unchanged.
     */
    public void fromMessage( Message m, boolean saveConfigFiles ) throws DOMException, IOException, ParserConfigurationException, SAXException, ServerStartFailureException
    {
        //config
        String configuration = ( String ) m.get( 0 );
        loadConfig( configuration );

        //details / disclaimer
        if( m.length( ) > 1 )
        {
            // Missing entries leave details and disclaimer with their previous values.
            details = ( String ) m.get( 1 );
        }

        if( m.length( ) > 2 )
        {
            disclaimer = ( String ) m.get( 2 );
        }

        //save them
        if( saveConfigFiles )
        {
            // The same DEPLOY then lib choice as saveToMessage: the DEPLOY file is overwritten
            // when it exists, otherwise the lib path is used.
            try
            {
                File file = new File( "DEPLOY/simplehelpdetails.txt" );
                if( !file.exists( ) )
                    file = new File( "lib/simplehelpdetails.txt" );
                FileOutputStream fout = new FileOutputStream( file );
                // A null details or disclaimer makes getBytes throw, which the catch below prints,
                // so that file is not written.
                fout.write( this.details.getBytes( "UTF8" ) );
                fout.flush( );
                fout.flush( );
                fout.close( );
            }
            catch( Throwable t )
            {
                t.printStackTrace( );
            }
            try
            {
                File file = new File( "DEPLOY/simplehelpdisclaimer.txt" );
                if( !file.exists( ) )
                    file = new File( "lib/simplehelpdisclaimer.txt" );
                FileOutputStream fout = new FileOutputStream( file );
                fout.write( this.disclaimer.getBytes( "UTF8" ) );
                fout.flush( );
                fout.flush( );
                fout.close( );
            }
            catch( Throwable t )
            {
                t.printStackTrace( );
            }
        }
    }

    /**
     * Packs the session summary settings into a Properties object, booleans as the strings true
     * and false and null texts as empty strings, stores it through a GZIP stream and returns the
     * compressed bytes. A reader must gunzip the bytes before Properties.load.
     */
    public byte[] getCommonTechnicianProps( ) throws IOException
    {
        Properties props = new Properties( );
        // Every key is always present, so a reader never has to handle a missing key.
        props.put( PROP_SS_ENABLE, ( ( sessionSummaryEnabled ) ? ( "true" ) : ( "false" ) ) );
        props.put( PROP_SS_CHAT, ( ( sessionSummaryChat ) ? ( "true" ) : ( "false" ) ) );
        props.put( PROP_SS_CUST_DETAILS, ( ( sessionSummaryCustomer ) ? ( "true" ) : ( "false" ) ) );
        props.put( PROP_SS_TECH_COMMENT, ( ( sessionSummaryTechComment ) ? ( "true" ) : ( "false" ) ) );
        props.put( PROP_SS_ALLOW_SKIP, ( ( sessionSummaryAllowSkip ) ? ( "true" ) : ( "false" ) ) );
        props.put( PROP_SS_EMAIL, ( ( sessionSummaryEmailEnabled ) ? ( "true" ) : ( "false" ) ) );
        props.put( PROP_SS_CUSTEMAIL, ( ( sessionSummaryCustEmail ) ? ( "true" ) : ( "false" ) ) );
        // Null text values are stored as empty strings because Properties cannot hold null values.
        if( sessionSummaryEmailCustDetail != null )
            props.put( PROP_SS_CUST_EMAIL_DETAIL, sessionSummaryEmailCustDetail );
        else
            props.put( PROP_SS_CUST_EMAIL_DETAIL, "" );
        props.put( PROP_SS_ARBEMAIL, ( ( sessionSummaryArbEmail ) ? ( "true" ) : ( "false" ) ) );
        if( sessionSummaryArbEmailAddress != null )
            props.put( PROP_SS_ARB_ADDRESS, sessionSummaryArbEmailAddress );
        else
            props.put( PROP_SS_ARB_ADDRESS, "" );

        ByteArrayOutputStream bout = new ByteArrayOutputStream( );
        // Properties.store writes its comment line and a timestamp line before the entries, all
        // inside the compressed stream.
        GZIPOutputStream gout = new GZIPOutputStream( bout );
        props.store( gout, "SimpleSuite Properties" );
        // finish writes the GZIP trailer before the underlying buffer is read; toByteArray must
        // come after this call or the data is incomplete.
        gout.finish( );
        gout.close( );

        return bout.toByteArray( );
    }

    /**
     * True when the master password is null, empty or equals password in any case, so PassWord
     * also counts as the default.
     */
    public boolean isDefaultPassword( )
    {
        if( serverPassword == null || serverPassword.length( ) == 0 || "password".equalsIgnoreCase( serverPassword ) )
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Same rule as the instance method, for any given string.
     */
    public static boolean isDefaultPassword( String password )
    {
        if( password == null || password.length( ) == 0 || "password".equalsIgnoreCase( password ) )
        {
            return true;
        }
        else
            return false;
    }

    /**
     * Returns the first group whose name equals the argument exactly, case included, or null when
     * none matches or groups is null.
     */
    public TechGroup getGroupByName( String name )
    {
        if( this.groups == null )
            return null;

        for( int i = 0; i < this.groups.length;i++ )
        {
            // A group with a null name would make this comparison throw.
            if( groups[ i ].getName( ).equals( name ) )
                return groups[ i ];
        }

        return null;
    }

    /**
     * Splits a comma-separated list in which a backslash before a comma escapes it, then replaces
     * each backslash-comma pair with a plain comma. The input a\,b,c yields a,b and c; null yields
     * an empty array and an empty string yields one empty name.
     */
    public static String[] getGroupList( String groupList )
    {
        if( groupList == null )
        {
            return new String[ 0 ];
        }

        int startIndex = 0;
        ArrayList list = new ArrayList( );

        // Scans character by character, cutting at each comma that is not escaped and is not the
        // first character.
        for( int i = 0; i < groupList.length( );i++ )
        {
            if( groupList.charAt( i ) == ',' )
            {
                // A comma at index 0 is not treated as a separator, so ,x becomes the single name
                // ,x; a trailing comma, as in a,, adds an empty last name.
                if( i > 0 && groupList.charAt( i - 1 ) != '\\' )
                {
                    // The regex matches a literal backslash followed by a comma, undoing the
                    // escape that getGroupListAsString adds.
                    String name = groupList.substring( startIndex, i ).replaceAll( "\\\\,", "," );
                    list.add( name );
                    startIndex = i + 1;
                }
                else
                {
                    //escaped or leading comma, ignore
                }
            }
        }

        // The text after the last separator is always added, so the result has at least one entry
        // for any non-null input.
        String name = groupList.substring( startIndex ).replaceAll( "\\\\,", "," );
        list.add( name );

        String[] result = new String[ list.size( ) ];
        list.toArray( result );

        return result;
    }

    /**
     * Builds a comma-separated list of group names in the format getGroupList parses, with commas
     * inside a name escaped as backslash-comma, so a group called A,B is written as A\,B.
     */
    public String getGroupListAsString( )
    {
        StringBuffer buffer = new StringBuffer( );

        for( int i = 0; i < this.groups.length;i++ )
        {
            boolean include = false;

            // Technicians come from the shared instance returned by get, not from this object.
            TechUser[] technicians = ServerConfig.get( ).technicians;
            for( int j = 0; j < technicians.length;j++ )
            {
                TechUser tech = technicians[ j ];
                // A group is listed when some technician belongs to it and also to at least one
                // other group.
                if( tech.isInGroup( groups[ i ] ) && tech.groups.length >= 2 )
                {
                    include = true;
                    break;
                }
            }

            if( include == false )
            {
                // A group is also listed when it allows anonymous logins and requires either LDAP
                // or a password.
                if( groups[ i ].allowAnonymousLogins == true && ( groups[ i ].isLDAP || groups[ i ].isPassword ) )
                {
                    include = true;
                }
            }

            if( include )
            {
                if( buffer.length( ) > 0 )
                {
                    buffer.append( "," );
                }

                // The replacement text puts a backslash before each comma, which getGroupList
                // removes again.
                buffer.append( groups[ i ].getName( ).replaceAll( ",", "\\\\," ) );
            }
        }

        return buffer.toString( );
    }

    /**
     * Produces a test string of 0 to 49 tokens, each the decimal text of a number from 65 to 84,
     * such as 6584; a length of 0 gives an empty string.
     */
    private static String randomString( )
    {
        Random random = new Random( );

        // nextInt(50) returns 0 to 49, which sets the token count.
        int i = random.nextInt( 50 );
        StringBuffer buffer = new StringBuffer( );

        for( int ii = 0; ii < i;ii++ )
        {
            // The number is appended as decimal digits rather than as a character.
            buffer.append( random.nextInt( 20 ) + 65 );
        }

        return buffer.toString( );
    }

    /**
     * Round-trip check: fills the public fields of a new instance with random or fixed values,
     * saves it to SelfTest.xml in the working directory, loads that file into a second instance
     * and prints every public field whose value differs.
     */
    private static void selfTest( ) throws IllegalArgumentException, IllegalAccessException, IOException, DOMException, ParserConfigurationException, SAXException, ServerStartFailureException, SecurityException, NoSuchFieldException
    {
        ServerConfig config = new ServerConfig( );

        Random random = new Random( );

        //processes all public fields
        ArrayList unknownfields = new ArrayList( );

        // getFields also returns public static fields, so ALLOW_JVM_QUIT, DEFAULT_FILENAME and the
        // PROP_SS keys are set as well.
        Field[] fields = config.getClass( ).getFields( );
        for( int i = 0; i < fields.length;i++ )
        {
            Field field = fields[ i ];

            //type
            Class type = field.getType( );

            //create "random" values
            if( type == String.class )
            {
                //String
                field.set( config, randomString( ) );
            }
            else
            {
                // String arrays get 0 to 2 random strings and int arrays 0 to 2 values from 0 to
                // 4.
                if( type == String[].class )
                {
                    // String[ ]
                    int size = random.nextInt( 3 );
                    // A size of 0 gives an empty array, which loadConfig reads back as null for IP
                    // tags, so the comparison below reports that field.
                    String[] arr = new String[ size ];
                    for( int ii = 0; ii < arr.length;ii++ )
                    {
                        arr[ ii ] = randomString( );
                    }
                    field.set( config, arr );
                }
                else
                {
                    // Only String, String[], int[], int and boolean fields are filled; all other
                    // types, such as long and the object arrays, are listed as unknown and skipped
                    // in the comparison.
                    if( type == int[].class )
                    {
                        //int[ ]
                        int size = random.nextInt( 3 );
                        int[] arr = new int[ size ];
                        for( int ii = 0; ii < arr.length;ii++ )
                        {
                            arr[ ii ] = random.nextInt( 5 );
                        }
                        field.set( config, arr );
                    }
                    else if( type == Integer.TYPE )
                    {
                        //int
                        field.set( config, new Integer( random.nextInt( 10 ) ) );
                    }
                    else if( type == Boolean.TYPE )
                    {
                        //bool
                        field.set( config, Boolean.TRUE );
                    }
                    else
                    {
                        //give error for unknown type
                        System.out.println( new StringBuffer( ).append( "Unknown type: " ).append( field.getName( ) ).append( " of type " ).append( field.getType( ) ).toString( ) );
                        // Fields recorded here are left out of the comparison because they were
                        // never set.
                        unknownfields.add( field );
                    }
                }
            }
        }

        //store into config file
        File savefile = new File( "SelfTest.xml" );
        // The XML comes from printConfig, so the test covers both the writing and the reading
        // paths.
        config.saveToConfig( savefile );

        //read from config file
        ServerConfig config2 = new ServerConfig( );
        // A fresh instance is loaded so that nothing carries over from config except what went
        // through the file.
        config2.loadConfig( savefile );

        //compare both sets
        Field[] fields2 = config2.getClass( ).getFields( );
        // Fields are matched by name between the two instances; the two lists come from the same
        // class, so each name exists in both.
        for( int i = 0; i < fields2.length;i++ )
        {
            Field field2 = fields2[ i ];

            //get field from our config
            Field field1 = config.getClass( ).getField( field2.getName( ) );

            if( unknownfields.contains( field1 ) )
            {
                //ignore, cant compare
            }
            else
            {
                //compare
                Object value2 = field2.get( config2 );
                Object value1 = field1.get( config );

                // Reports a field that is null on one side only; when both are null the field
                // counts as equal.
                if( ( value1 == null ) != ( value2 == null ) )
                {
                    System.out.println( new StringBuffer( ).append( "Failed check for field " ).append( field2.getName( ) ).toString( ) );
                    System.out.println( new StringBuffer( ).append( "" ).append( value1 ).append( " != " ).append( value2 ).toString( ) );
                }
                else if( value1 == null )
                {
                    //ok
                }
                else
                {
                    Object o = null;

                    // Arrays are compared element by element with Arrays.equals, since array
                    // equals only compares identity.
                    if( ( value1 instanceof String[] ) )
                    {
                        o = value1;

                        String[] s1 = ( String[] ) value1;
                        String[] s2 = ( String[] ) value2;
                        if( Arrays.equals( s1, s2 ) )
                        {
                            //ok
                            o = null;
                        }
                    }
                    else if( ( value1 instanceof int[] ) )
                    {
                        o = value1;

                        int[] s1 = ( int[] ) value1;
                        int[] s2 = ( int[] ) value2;
                        if( Arrays.equals( s1, s2 ) )
                        {
                            //ok
                            o = null;
                        }
                    }
                    else
                    {
                        // Other values, such as boxed ints, booleans and strings, are compared
                        // with equals.
                        if( value1.equals( value2 ) )
                        {
                            //ok
                            o = null;
                        }
                        else
                        {
                            o = value1;
                        }
                    }

                    // o stays non-null only when a comparison failed, and both values are then
                    // printed.
                    if( o != null )
                    {
                        //error
                        System.out.println( new StringBuffer( ).append( "Failed check for field " ).append( field2.getName( ) ).toString( ) );
                        System.out.println( new StringBuffer( ).append( "" ).append( value1 ).append( " != " ).append( value2 ).toString( ) );
                    }
                }
            }
        }
    }

    /**
     * Runs the round-trip self test from the command line.
     */
    public static void main( String[] args ) throws Exception
    {
        ServerConfig.selfTest( );
    }
}
