package com.syrorio.shelp.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.syrorio.ServerManagement;
import com.syrorio.utils.HexData;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServerConfigTest
{
	static final String XML = "<!-- kept as written -->\n<SimpleSuite>\n"
			+ "<Password>master</Password><Port>8080</Port><Port>443</Port><IP>10.0.0.1</IP>\n"
			+ "<MachineAppearTimeoutMS>5000</MachineAppearTimeoutMS>\n"
			+ "<TechnicianGroup><Name>Desk</Name><AnonymousLogins>off</AnonymousLogins><RemoteAccess>off</RemoteAccess>"
			+ "<Password>grouppw</Password><LDAP><BaseDN>dc=example</BaseDN><SearchFilter>(uid=*)</SearchFilter></LDAP>"
			+ "<ShowMatching>Acme*</ShowMatching><HideMatchingMachines>lab-??</HideMatchingMachines></TechnicianGroup>\n"
			+ "<Technician><Name></Name><Login>ann</Login><Password>s3cret &amp; more</Password><Email>ann@example.com</Email>"
			+ "<HideMatching>*test*</HideMatching><GroupMemberOf>Desk</GroupMemberOf><GroupMemberOf>Nobody</GroupMemberOf></Technician>\n"
			+ "<TechRestriction>192.168.1.*</TechRestriction><StatusPage><StatusPageRestriction>127.0.0.?</StatusPageRestriction></StatusPage>\n"
			+ "<EmailSettings><SmtpHost>mail</SmtpHost><SmtpPort>25</SmtpPort><SmtpUser>bob</SmtpUser><SmtpPass>mailpw</SmtpPass>"
			+ "<SmtpFromEmail>a@b</SmtpFromEmail><SmtpFromName>Desk</SmtpFromName><SmtpSSL>Off</SmtpSSL><SmtpTLS>On</SmtpTLS>"
			+ "<DateFormat>yyyy-MM-dd</DateFormat></EmailSettings>\n"
			+ "<CustomerAuthentication><CustomerPassword>q</CustomerPassword></CustomerAuthentication>\n</SimpleSuite>\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void serverConfigSurvivesSaveAndLoad() throws Exception
	{
		ServerConfig first = new ServerConfig();
		first.loadConfig(XML);
		File file = tmp.newFile("serverconfig.xml");
		first.saveToConfig(file);
		ServerConfig second = new ServerConfig();
		second.loadConfig(file);

		// the Secure tags hold a fresh cipher text on each save
		String secure = "(<Secure\\w+>)\\w*<";
		assertEquals(first.printConfig().replaceAll(secure, "$1<"), second.printConfig().replaceAll(secure, "$1<"));
		assertTrue(second.printConfig().startsWith("<!-- kept as written -->\n<SimpleSuite>"));
		assertTrue(ServerManagement.isServerSuite());
		assertEquals("master", second.serverPassword);
		assertArrayEquals(new int[] { 8080, 443 }, second.portList);
		assertEquals(5000L, second.appearWaitMS);
		TechUser ann = second.technicians[0];
		assertEquals("ann", ann.getDefaultName());
		assertEquals("s3cret & more", ann.getPassword());
		assertEquals(1, ann.groups.length);
		assertSame(second.groups[0], ann.groups[0]);
		assertEquals("*test*", ann.getHideMatching()[0].toString());
		assertFalse(second.groups[0].allowAnonymousLogins || second.groups[0].isAllowSG());
		assertEquals("grouppw", second.groups[0].getPassword());
		assertEquals("(uid=*)", second.groups[0].ldapProperties.filter);
		assertEquals("lab-??", second.groups[0].hideMatchingMachines[0].toString());
		assertEquals("192.168.1.*", second.techRestrictions[0].toString());
		assertEquals("127.0.0.?", second.statusPageRestrictions[0].toString());
		assertEquals("mailpw", second.smtpPassword);
		assertTrue(second.smtpTLS && !second.smtpSSL);
	}

	@Test
	public void passwordsAreWrittenOnlyInSecureTags() throws Exception
	{
		ServerConfig config = new ServerConfig();
		config.loadConfig("<SimpleHelp><Password>Grüße €</Password>"
				+ "<TechnicianGroup><Name>G</Name><Password>x</Password></TechnicianGroup></SimpleHelp>");
		config.groups[0].setPassword((String) null);
		String saved = config.printConfig();
		String hex = saved.substring(saved.indexOf("<SecurePassword>") + 16, saved.indexOf("</SecurePassword>"));

		assertFalse(saved.contains("Grüße"));
		assertFalse(hex.contains(HexData.byteArrayToHexString("Grüße €".getBytes("UnicodeBig")).substring(4)));
		assertTrue(saved.contains("\t\t<Password></Password>\n"));
		ServerConfig again = new ServerConfig();
		again.loadConfig(saved);
		assertEquals("Grüße €", again.serverPassword);
		assertEquals("", again.groups[0].getPassword());

		again.loadConfig("<SimpleHelp><Password>plain</Password><SecurePassword>" + hex + "</SecurePassword></SimpleHelp>");
		assertEquals("plain", again.serverPassword);
	}

	@Test
	public void missingOrUnreadablePasswordLeavesNoneButLoadsTheRest() throws Exception
	{
		ServerConfig config = new ServerConfig();
		config.loadConfig("<SimpleGateway><SecurePassword>zz</SecurePassword><Port>99</Port></SimpleGateway>");
		assertNull(config.serverPassword);
		assertTrue(config.isDefaultPassword());
		assertArrayEquals(new int[] { 99 }, config.portList);
		assertTrue(ServerManagement.isSimpleGateway());

		config.loadConfig("<SimpleGateway><Port>Auto</Port></SimpleGateway>");
		assertNull(config.serverPassword);
		assertNull(config.portList);
		assertFalse(config.printConfig().contains("Password"));
	}

	@Test
	public void unreadableSecurePasswordDoesNotLoadAnOpenGroupOrTechnician() throws Exception
	{
		ServerConfig config = new ServerConfig();
		config.loadConfig("<SimpleHelp><Password>m</Password><TechnicianGroup><Name>G</Name><SecurePassword>zz</SecurePassword>"
				+ "</TechnicianGroup><Technician><Name>A</Name><Login>ann</Login><SecurePassword>zz</SecurePassword></Technician></SimpleHelp>");
		TechGroup g = config.getGroupByName("G");
		assertTrue(g == null || g.isPassword);
		for (int i = 0; i < config.technicians.length; i++)
			assertTrue(config.technicians[i].getPassword() != null);
	}

	@Test
	public void technicianOrMailUserWithoutPasswordIsSaved() throws Exception
	{
		ServerConfig config = new ServerConfig();
		config.loadConfig("<SimpleHelp><Password>m</Password><Technician><Name>A</Name><Login>ann</Login></Technician>"
				+ "<EmailSettings><SmtpHost>mail</SmtpHost><SmtpPort>25</SmtpPort><SmtpUser>bob</SmtpUser><SmtpFromEmail>a@b</SmtpFromEmail>"
				+ "<SmtpFromName>D</SmtpFromName><SmtpTLS>Off</SmtpTLS></EmailSettings></SimpleHelp>");
		String saved = config.printConfig();
		ServerConfig again = new ServerConfig();
		again.loadConfig(saved);
		assertEquals("ann", again.technicians[0].getLogin());
		assertEquals("bob", again.smtpUser);
	}
}
