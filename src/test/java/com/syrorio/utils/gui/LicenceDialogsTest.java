package com.syrorio.utils.gui;

import static com.syrorio.utils.gui.ScreensTest.button;
import static com.syrorio.utils.gui.ScreensTest.showing;
import static com.syrorio.utils.gui.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs under Xvfb: the licence dialogs over an owner frame, driven through their buttons. */
public class LicenceDialogsTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static JFrame owner;
	static JPanel inner = new JPanel();

	@BeforeClass
	public static void openOwner() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			owner = new JFrame("owner");
			owner.add(inner);
			owner.setBounds(100, 100, 600, 400);
			owner.setVisible(true);
		});
	}

	@AfterClass
	public static void closeOwner()
	{
		owner.dispose();
	}

	@Test
	public void anInvalidKeyIsRefusedAndNothingIsWritten() throws Exception
	{
		File dir = tmp.getRoot();
		File licence = new File(dir, "licence.dat"), terms = new File(dir, "terms.txt");
		FileWriter w = new FileWriter(terms);
		w.write("You may use it.");
		w.close();
		LicenseGenerator gen = new LicenseGenerator(licence, "file pass", new int[] {1, 2, 3, 4});
		// built from a component inside the owner frame, it centres on that frame
		final LicenseEnterDialog d = new LicenseEnterDialog(inner, "Enter licence", gen, terms, terms);
		assertEquals("You may use it.", d.LICENSE_STD);
		SwingUtilities.invokeLater(() -> d.setVisible(true));
		waitFor(d);
		assertEquals(new Rectangle(200, 240, 400, 120), d.getBounds());
		d.text.setText("0123456789abcdef0123456789ABCDEF01234567");
		SwingUtilities.invokeLater(() -> d.accept.doClick());
		Window refusal = showing("Invalid License Key");
		assertTrue(ScreensTest.find(refusal, JOptionPane.class).getMessage().toString().contains("invalid"));
		refusal.dispose();
		assertFalse(gen.isLicensed());
		assertFalse(licence.exists());
		assertTrue(d.isShowing());
		SwingUtilities.invokeAndWait(() -> d.cancel.doClick());
		assertFalse(d.isShowing());
	}

	@Test
	public void termsAreAcceptedOrDeclined() throws Exception
	{
		LicenseGenerator gen = new LicenseGenerator(new File("no-such-licence"), "file pass", new int[] {1});
		LicenseEnterDialog enter = new LicenseEnterDialog(owner, "Enter licence", gen, new File("no-such-terms"), new File("no-such-terms"));
		for (String press : new String[] {"Accept", "Decline"})
		{
			final LicenseTermsDialog t = new LicenseTermsDialog(owner, "Terms", "Terms text", enter);
			FutureTask<Boolean> answer = new FutureTask<Boolean>(t::doesUserAccept);
			new Thread(answer).start();
			waitFor(t);
			assertEquals("Terms text", ((JTextArea) t.terms_pane.getViewport().getView()).getText());
			if (press.equals("Decline"))
			{
				// License Me opens the enter dialog; cancelled, the terms stay open
				SwingUtilities.invokeLater(() -> t.license.doClick());
				waitFor(enter);
				SwingUtilities.invokeAndWait(() -> enter.cancel.doClick());
				Thread.sleep(200);
				assertTrue(t.isShowing());
			}
			SwingUtilities.invokeLater(() -> button(t, press).doClick());
			assertEquals(press.equals("Accept"), answer.get());
		}
	}

	@Test
	public void countDialogHoldsUntilTheCountEnds() throws Exception
	{
		assertEquals(250, LicenseCountDialog.getStandardWait(40));
		assertEquals(230, LicenseCountDialog.getStandardWait(100));
		assertEquals(1, LicenseCountDialog.getStandardWait(20));
		final LicenseCountDialog d = new LicenseCountDialog(owner, "Evaluation", "Used ", " times", 6, 100L);
		SwingUtilities.invokeLater(() -> d.setVisible(true));
		waitFor(d);
		assertFalse(d.accept.isEnabled());
		SwingUtilities.invokeAndWait(() -> d.setVisible(false));
		assertTrue(d.isShowing());
		for (int i = 0; i < 50 && !d.accept.isEnabled(); i++)
			Thread.sleep(50);
		assertEquals("Used 6 times", d.usage_text.getText());
		SwingUtilities.invokeAndWait(() -> d.accept.doClick());
		assertFalse(d.isShowing());
	}
}
