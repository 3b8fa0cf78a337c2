/*
 * Authenticates a user against an LDAP directory in two stages. First a manager account binds and
 * searches for entries that match a filter built from the supplied name. Then each distinguished
 * name returned is tried in a bind with the user's password until one succeeds. The constructor
 * builds one JNDI environment table that every connection reuses. connectToServer writes the
 * principal and credentials into that table under a static lock before opening a context, and
 * disconnect closes contexts under the same lock. Naming failures become readable text by pulling
 * an LDAP result code out of exception messages and mapping it to a phrase.
 */
package com.syrorio.utils.authentication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

public class LDAPAuthenticator {
	private String ldapHost = "localhost";

	private int ldapPort = 389;

	/**
	 * Raw table shared by every connection of this instance; the principal and credentials entries
	 * are overwritten on each connectToServer call, so afterwards it still holds the last bind's
	 * credentials.
	 */
	private Hashtable env = new Hashtable();

	private String ldapManagerPassword;

	private String ldapManagerUsername;

	/**
	 * Static, so it serializes connecting and closing across all instances, which also protects
	 * this instance's env from concurrent writes.
	 */
	private static Object LOCK = new Object();

	/**
	 * Class to manage LDAP Functionality including Authentication using ldap.
	 * 
	 * SSL is toggleable using the ssl property; when enabled, storeDirectory
	 * is used as the trust store.
	 * 
	 * @param hostname
	 * @param port
	 * @param ldapAuthenticationMechanism
	 *            - value for the security authentication, e.g. GSSAPI,
	 *            DIGEST-MD5, EXTERNAL; none selects simple authentication
	 * @param ssl
	 * @param storeDirectory
	 * @param ldapManagerUsername
	 * @param ldapManagerPassword
	 */
	public LDAPAuthenticator(String hostname, int port,
			String ldapAuthenticationMechanism, boolean ssl,
			String storeDirectory, String ldapManagerUsername,
			String ldapManagerPassword) {

		System.out.println(new StringBuffer(
				"[LDAPAuthenticator] Initialising ").append(hostname)
				.append(",").append(port).append(",")
				.append(ldapAuthenticationMechanism).append(",").append(ssl)
				.append(",").append(storeDirectory).toString());

		if ((hostname != null) && (hostname.startsWith("ldap://"))) {
			hostname = hostname.substring("ldap://".length(), hostname.length());
		}

		if ((hostname != null) && (hostname.startsWith("ldaps://"))) {
			hostname = hostname.substring("ldaps://".length(), hostname.length());
		}
		if ((hostname != null) && (hostname.endsWith("/"))) {
			hostname = hostname.substring(0, hostname.length() - 1);
		}

		this.ldapHost = hostname;
		this.ldapPort = port;

		env.put("java.naming.factory.initial",
				"com.sun.jndi.ldap.LdapCtxFactory");
		if (ssl)
			env.put("java.naming.provider.url", new StringBuffer("ldaps://")
					.append(this.ldapHost).append(":").append(this.ldapPort)
					.toString());
		else {
			env.put("java.naming.provider.url", new StringBuffer("ldap://")
					.append(this.ldapHost).append(":").append(this.ldapPort)
					.toString());
		}

		env.put("java.naming.referral", "follow");
		// Both timeouts are in milliseconds, so an unreachable or silent server fails after 10
		// seconds instead of blocking the caller.
		env.put("com.sun.jndi.ldap.read.timeout", "10000");
		env.put("com.sun.jndi.ldap.connect.timeout", "10000");

		this.ldapManagerUsername = ldapManagerUsername;
		this.ldapManagerPassword = ldapManagerPassword;

		System.out.println(new StringBuffer(
				"[LDAPAuthenticator] Using Security Principal: ").append(
				this.ldapManagerUsername).toString());
		// When the mechanism is null, no authentication key is set and the JNDI provider's default
		// applies. "none", matched case-insensitively after trimming, maps to simple binds.
		if (ldapAuthenticationMechanism != null) {
			if (ldapAuthenticationMechanism.trim().toLowerCase().equals("none"))
				env.put("java.naming.security.authentication", "simple");
			else {
				env.put("java.naming.security.authentication",
						ldapAuthenticationMechanism);
			}
		}
		if (ssl) {
			env.put("java.naming.security.protocol", "ssl");
			// This is a JVM-wide system property, so it affects every SSL connection in the
			// process, and the most recently constructed instance with ssl enabled decides its
			// value.
			System.setProperty("javax.net.ssl.trustStore", storeDirectory);
		}
	}

	/**
	 * Reads the number between "error code" and the next '-'. For "[LDAP: error code 49 - Invalid
	 * Credentials]", start skips the 10 characters of "error code", the substring " 49 " is
	 * trimmed and 49 is returned. A null message, a missing marker, a missing dash or non-numeric
	 * text all give -1.
	 */
	private static int getErrorCode(String msg) {
		if (msg == null) {
			return -1;
		}

		int index = msg.indexOf("error code");
		if (index == -1) {
			return -1;
		}
		int start = index + 10;
		int end = msg.indexOf('-', start);
		if (end == -1) {
			return -1;
		}
		String subString = msg.substring(start, end);
		try {
			return Integer.parseInt(subString.trim());
		} catch (NumberFormatException ex) {
		}
		return -1;
	}

	/**
	 * Prefers the mapped phrase for naming exceptions, then the cause's message, then the
	 * exception's own message. It never returns null; with nothing found it returns "Unknown".
	 */
	public static String getErrorFromException(Throwable tt) {
		String msg = null;
		if (tt instanceof NamingException) {
			NamingException nmEx = (NamingException) tt;

			msg = getFriendlyError(nmEx);

			if (msg == null) {
				if (tt.getCause() != null)
					msg = tt.getCause().getMessage();
				else {
					msg = tt.getMessage();
				}
			}

		} else {
			msg = tt.getMessage();
		}

		if (msg == null)
			msg = "Unknown";
		return msg;
	}

	/**
	 * Checks the root cause message, then the exception's own message, then the cause's message;
	 * the first one that yields a code wins. Codes not listed below, including -1, produce null.
	 */
	public static String getFriendlyError(NamingException ex) {
		int errorCode = -1;
		Throwable t = ex.getRootCause();
		if (t != null) {
			errorCode = getErrorCode(t.getMessage());
		}
		if (errorCode == -1) {
			errorCode = getErrorCode(ex.getMessage());
		}
		if ((errorCode == -1) && (ex.getCause() != null)) {
			errorCode = getErrorCode(ex.getCause().getMessage());
		}

		switch (errorCode) {
		case 0:
			return "Success";
		case 1:
			return "An operations error occurred";
		case 2:
			return "A communications error has occurred due to a protocol error";
		case 3:
			return "Time limit exceeded.";
		case 4:
			return "Size limit exceeded.";
		case 7:
			return "Authentication method not supported.";
		case 8:
			return "Strong authentication required.";
		case 9:
			return "Partial results being returned.";
		case 11:
			return "Administrative limit exceeded.";
		case 12:
			return "Unavailable critical extension requested.";
		case 13:
			return "Confidentiality required.";
		case 14:
			return "SASL bind in progress.";
		case 16:
			return "No such attribute exists.";
		case 17:
			return "An undefined attribute type.";
		case 18:
			return "Inappropriate matching";
		case 19:
			return "A constraint violation.";
		case 20:
			return "An attribute or value already in use.";
		case 21:
			return "An invalid attribute syntax.";
		case 32:
			return "No such object exists.";
		case 33:
			return "Alias problem";
		case 34:
			return "An invalid DN syntax.";
		case 36:
			return "Alias dereferencing problem";
		case 48:
			return "Inappropriate authentication";
		case 49:
			return "Invalid authentication credentials";
		case 50:
			return "Insufficient access rights";
		case 53:
			return "Operation not supported";
		case 54:
			return "Loop detected.";
		case 64:
			return "Naming violation";
		case 65:
			return "Object class violation";
		case 66:
			return "Not allowed on non-leaf.";
		case 67:
			return "Not allowed on RDN.";
		case 68:
			return "Entry already exists.";
		case 69:
			return "Object class modifications prohibited.";
		case 71:
			return "Affects multiple DSAs.";
		}

		return null;
	}

	/**
	 * Builds a multi-line log message; the root cause and the explanation are each appended on a
	 * tab-indented line only when present.
	 */
	private String processNamingException(NamingException ex) {
		Throwable root = ex.getRootCause();
		String explanation = ex.getExplanation();

		String error = null;

		String friendlyError = getFriendlyError(ex);

		if (friendlyError != null) {
			error = new StringBuffer(
					"Unable to establish connection to LDAP directory due to '")
					.append(friendlyError).toString();
			error = new StringBuffer(String.valueOf(error)).append(
					"\n\tCause: ").append(ex).toString();
		} else {
			error = new StringBuffer(
					"Unable to establish connection to LDAP directory due to ")
					.append(ex).toString();
		}
		if (root != null) {
			error = new StringBuffer(String.valueOf(error))
					.append("\n\tRoot Cause: ").append(root).toString();
		}
		if (explanation != null) {
			error = new StringBuffer(String.valueOf(error))
					.append("\n\tExplanation: ").append(explanation).toString();
		}

		return error;
	}

	/**
	 * Binds with the manager account only to prove the settings work. If the connect itself fails,
	 * dir is still null, and disconnect ignores null before the exception is rethrown.
	 */
	public boolean testConnectToServer() throws Exception {
		DirContext dir = null;
		try {
			dir = connectToServer(this.ldapManagerUsername,
					this.ldapManagerPassword);
			disconnect(dir);

			return true;
		} catch (Exception e) {
			disconnect(dir);
			throw e;
		}
	}

	/***
	 * 
	 * @param username
	 * @param pwd
	 * @param props
	 * @return true if authenticated else false.
	 * @throws Exception 
	 */
	public boolean authenticate(String username, String pwd, LDAPProperties props) throws Exception {
		// Checked before any bind, because LDAP servers treat a simple bind with an empty password
		// as an unauthenticated bind, which can succeed without checking the user.
		if ((pwd == null) || (pwd.length() == 0)) {
			System.out
					.println("[LDAPAuthenticator] Cannot authenticate users with an empty password.");
			throw new Exception("Empty passwords not allowed.");
		}
		// Throws if the manager connection or the search fails. An empty list, which comes back
		// when no manager credentials are configured, ends here as "No matching user found."
		ArrayList usernames = getMatchingLDAPUsernames(username, props);
		if ((usernames == null) || (usernames.size() == 0)) {
			System.out
					.println("[LDAPAuthenticator] No matching ldap users found.");
			throw new Exception("No matching user found.");
		}

		// Candidates are tried in search order, and the first successful bind returns true. Each
		// failed bind is swallowed so the next candidate is still tried; false comes back only
		// after every one fails.
		for (int i = 0; i < usernames.size(); i++) {
			String user = (String) usernames.get(i);
			DirContext dir = null;
			try {
				dir = connectToServer(user, pwd);
				disconnect(dir);
				return true;
			} catch (Exception e) {
				disconnect(dir);
			}
		}

		System.out.println(new StringBuffer(
				"[LDAPAuthenticator] None of the ").append(usernames.size())
				.append(" usernames were authenticated sucessfully.")
				.toString());
		return false;
	}

	/**
	 * Escapes a value for use inside an LDAP search filter and quotes it for
	 * use as a regex replacement.
	 */
	private static String toFilterReplacement(String value) {
		if (value == null) {
			return null;
		}
		// Applies the filter escapes for backslash, '*', '(', ')' and NUL one character at a time,
		// so "a*(b" becomes "a\2a\28b". Because each character is handled once, an escape just
		// written is never escaped again.
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		// replaceAll treats backslash and '$' in a replacement specially. Without quoting, "\2a"
		// would lose its backslash and become "2a" in the filter.
		return Matcher.quoteReplacement(escaped.toString());
	}

	private ArrayList getMatchingLDAPUsernames(String username, LDAPProperties props) throws Exception {
		// The copy keeps the caller's filter, with its placeholder, intact for reuse on later
		// calls.
		LDAPProperties properties = (LDAPProperties) props.clone();

		if ((properties.filter != null)
				&& (properties.filter.trim().length() != 0)) {
			// Every "${Username}" occurrence is replaced. A null or blank filter is passed to the
			// search unchanged.
			properties.filter = properties.filter.replaceAll(
					"\\$\\{Username\\}", toFilterReplacement(username));
		}

		DirContext dir = null;
		try {
			if ((this.ldapManagerUsername == null)
					|| (this.ldapManagerPassword == null)) {
				return new ArrayList();
			}
			dir = connectToServer(this.ldapManagerUsername, this.ldapManagerPassword);
			ArrayList usernames = search(dir, properties);
			disconnect(dir);
			return usernames;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(dir);
			throw e;
		}
	}

	/**
	 * The placeholder becomes the "*" wildcard, so the search lists every entry the rest of the
	 * filter allows. Unlike the per-user lookup, any failure is printed and null is returned
	 * instead of throwing.
	 */
	public ArrayList getAllMatchingLDAPUsernames(LDAPProperties props) {
		LDAPProperties properties = (LDAPProperties) props.clone();

		if ((properties.filter != null)
				&& (properties.filter.trim().length() != 0)) {
			properties.filter = properties.filter.replaceAll(
					"\\$\\{Username\\}", "*");
		}

		DirContext dir = null;
		try {
			dir = connectToServer(this.ldapManagerUsername, this.ldapManagerPassword);
			ArrayList usernames = search(dir, properties);
			disconnect(dir);
			return usernames;
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(dir);
		}
		return null;
	}

	/**
	 * Ignores a null context and swallows close failures, so callers can invoke it from catch
	 * blocks without masking the original exception.
	 */
	private static void disconnect(DirContext ctx) {
		synchronized (LOCK) {
			if (ctx != null)
				try {
					System.out
							.println("[LDAPAuthenticator] Closing connection to LDAP Directory");
					ctx.close();
				} catch (Exception ignored) {
				}
		}
	}

	/***
	 * 
	 * @param username
	 * @param password
	 * @return DirContext on which connect was established
	 * @throws Exception
	 *             if unable to connect
	 */
	private DirContext connectToServer(String username, String password) throws Exception {
		synchronized (LOCK) {
			DirContext ctx = null;
			try {
				// Writing these shared entries is why the lock is held for the whole connect.
				this.env.put("java.naming.security.principal", username);
				this.env.put("java.naming.security.credentials", password);
				System.out
						.println("[LDAPAuthenticator] Opening directory context");
				// Constructing the context performs the bind, so bad credentials or an unreachable
				// host throw here.
				ctx = new InitialDirContext(this.env);
				System.out
						.println(new StringBuffer(
								"[LDAPAuthenticator] Using security authentication: ")
								.append(
										ctx.getEnvironment().get(
												"java.naming.security.authentication"))
								.toString());

				return ctx;
			} catch (Exception t) {
				if ((t instanceof NamingException))
					System.out
							.println(new StringBuffer(
									"[LDAPAuthenticator] Connecting to LDAP Directory FAILED: ")
									.append(
											processNamingException((NamingException) t))
									.toString());
				else {
					t.printStackTrace();
				}

				// ctx is non-null only when the failure came after construction, for example from
				// getEnvironment; the open context is closed before rethrowing.
				if (ctx != null) {
					disconnect(ctx);
				}
				throw t;
			}
		}
	}

	/***
	 * 
	 * @param dir
	 * @param properties
	 * @return list of matching usernames
	 * @throws Exception
	 */
	private static ArrayList search(DirContext dir, LDAPProperties properties)
			throws Exception {
		SearchControls constraints = new SearchControls();
		constraints.setReturningObjFlag(true);
		// searches the base DN and everything below it
		constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);

		NamingEnumeration answer = dir.search(properties.baseDN,
				properties.filter, constraints);

		ArrayList returnList = new ArrayList();

		int count = 0;
		while (answer.hasMoreElements()) {
			count++;
			SearchResult result = (SearchResult) answer.next();

			System.out.println(new StringBuffer("[LDAPAuthenticator] Result ")
					.append(count).append(": ").append(result.getName())
					.toString());

			// Stores the full DN from getNameInNamespace rather than the relative name logged
			// above, because authenticate uses it directly as the bind principal.
			returnList.add(result.getNameInNamespace());
		}

		return returnList;
	}

	/**
	 * Matches on the attribute's whole string form, so an attribute whose value text contains
	 * "memberOf" is printed as well.
	 */
	private static void printAttributes(SearchResult result) {
		Attributes attrs = result.getAttributes();
		NamingEnumeration allAttributes = attrs.getAll();
		while (allAttributes.hasMoreElements()) {
			Attribute attribute = (Attribute) allAttributes.nextElement();
			if (attribute.toString().contains("memberOf")) {
				System.out.println(new StringBuffer("\t").append(attribute)
						.toString());
			}
		}
	}

}
