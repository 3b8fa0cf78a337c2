package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.syrorio.utils.VMFork;

public class SimpleServiceUtilTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File standIns() throws Exception
	{
		File dir = tmp.getRoot();
		String[] names = { "SimpleService.exe", "elev_win.exe", "session_win.exe" };
		for (int i = 0; i < names.length; i++)
			Files.copy(new File("stubs/bin", names[i]).toPath(), new File(dir, names[i]).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		return dir;
	}

	private static String readUntil(BufferedReader in, String prefix) throws Exception
	{
		String line;
		while ((line = in.readLine()) != null && !line.startsWith(prefix))
			;
		return line;
	}

	private static String waitForLog(File log, String text) throws Exception
	{
		for (int i = 0; i < 200 && !(log.isFile() && new String(Files.readAllBytes(log.toPath())).contains(text)); i++)
			Thread.sleep(50);
		return new String(Files.readAllBytes(log.toPath()));
	}

	@Test(timeout = 30000)
	public void mainSendsCtrlAltDelThroughATemporaryService() throws Exception
	{
		File dir = standIns();
		ProcessBuilder pb = new ProcessBuilder(VMFork.getJavaExe(), "-Djava.io.tmpdir=" + dir, "-cp", System.getProperty("java.class.path"), SimpleServiceUtil.class.getName());
		pb.directory(dir).redirectErrorStream(true).environment().put("TMPDIR", dir.getPath());
		Process p = pb.start();
		try
		{
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String file = readUntil(in, "[SimpleServiceUtil] writing to service file ");
			file = file.substring(file.lastIndexOf(' ') + 1);
			assertEquals("DONE - 0", readUntil(in, "DONE - "));
			String service = new String(Files.readAllBytes(new File(file).toPath()));
			assertTrue(service, service.contains("DOCAD:yes"));
			Matcher m = Pattern.compile("NAME:(\\S+)").matcher(service);
			assertTrue(m.find());
			assertTrue(waitForLog(new File(dir, m.group(1) + ".log"), "Ctrl-Alt-Del").contains("Ctrl-Alt-Del requested"));
		}
		finally
		{
			// the service file is deleted 30 s on, then the VM ends
			p.destroy();
		}
	}

	@Test(timeout = 30000)
	public void forkedVmRunsThroughSessionLauncherOfTheService() throws Exception
	{
		File dir = standIns();
		// the caller's folder is its own (the installer may run under another account)
		Files.setPosixFilePermissions(dir.toPath(), PosixFilePermissions.fromString("rwx------"));
		PrintStream out = System.out;
		ByteArrayOutputStream said = new ByteArrayOutputStream();
		System.setOut(new PrintStream(said, true));
		Process p;
		try
		{
			SimpleServiceUtil util = new SimpleServiceUtil(dir);
			p = util.launchVmForkViaService(dir.getPath(), new VMFork(SubnetPicker.class.getName()));
		}
		finally
		{
			System.setOut(out);
		}
		Matcher m = Pattern.compile("output in (\\S+)").matcher(new String(p.getInputStream().readAllBytes()));
		assertEquals(0, p.waitFor());
		assertTrue(m.find());
		Matcher f = Pattern.compile("Writing service file (\\S+)").matcher(said.toString());
		assertTrue(f.find());
		Set<PosixFilePermission> folder = Files.getPosixFilePermissions(new File(f.group(1)).getParentFile().toPath());
		assertTrue(folder.toString(), folder.contains(PosixFilePermission.OTHERS_READ) && folder.contains(PosixFilePermission.OTHERS_EXECUTE));
		assertTrue(Files.getPosixFilePermissions(new File(f.group(1)).toPath()).contains(PosixFilePermission.OTHERS_READ));
		File log = new File(m.group(1));
		try
		{
			assertTrue(waitForLog(log, "Best IPs").contains("Best IPs are 192.168.1.66 192.168.1.33"));
		}
		finally
		{
			// the stand-in service keeps its log and process id in the system temp folder
			log.delete();
			new File(log.getPath().replaceAll("\\.log$", ".pid")).delete();
		}
	}
}
