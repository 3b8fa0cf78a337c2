package com.syrorio.shelp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.syrorio.utils.gui.JWrapLabel;

public class TechPresenceVisibilityDialogTest
{
	private static void collect(Container c, ArrayList texts)
	{
		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component k = c.getComponent(i);
			if (k instanceof JWrapLabel)
				texts.add(((JLabel) k).getText());
			else if (k instanceof AbstractButton)
				texts.add("button " + ((AbstractButton) k).getText());
			if (k instanceof Container)
				collect((Container) k, texts);
		}
	}

	private static String shown(TechPresenceVisibilityDialog d) throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {} });
		ArrayList texts = new ArrayList();
		collect(d.getContentPane(), texts);
		return texts.toString();
	}

	@Test(timeout = 20000)
	public void showsOneRowPerTechnicianAndHidesWithTheLast() throws Exception
	{
		long t = System.currentTimeMillis();
		TechPresenceVisibilityDialog d = new TechPresenceVisibilityDialog("Technicians", true);
		int empty = d.getHeight();
		d.addTechnicianInfo("Alice", t, null, "10.0.0.1");
		d.addTechnicianInfo("Bob", t, null, "10.0.0.2");
		d.setVisible(true);
		assertEquals("[<html>Alice is connected to this computer.</html>, <html>Bob is connected to this computer.</html>,"
				+ " button Close sessions, button Chat with the technician]", shown(d));
		int two = d.getHeight();
		assertTrue(two > empty + 100);

		d.removeTechnicianInfo("Alice", t, "10.0.0.2");
		d.removeTechnicianInfo("Alice", t, "10.0.0.1");
		assertTrue(shown(d).startsWith("[<html>Bob is connected"));
		assertTrue(d.isVisible());
		assertTrue(d.getHeight() < two);

		d.removeTechnicianInfo("Bob", t, "10.0.0.2");
		shown(d);
		assertFalse(d.isVisible());
		d.dispose();
	}

	private static void panels(Container c, ArrayList found)
	{
		for (int i = 0; i < c.getComponentCount(); i++)
		{
			Component k = c.getComponent(i);
			if (k instanceof TechPresenceVisibilityDialog.TechnicianInfoPanel)
				found.add(k);
			else if (k instanceof Container)
				panels((Container) k, found);
		}
	}

	@Test(timeout = 20000)
	public void aTechnicianAddedAfterARemovalGetsARowOfItsOwn() throws Exception
	{
		long t = System.currentTimeMillis();
		final TechPresenceVisibilityDialog d = new TechPresenceVisibilityDialog("Technicians", false);
		d.addTechnicianInfo("Alice", t, null, "10.0.0.1");
		d.addTechnicianInfo("Bob", t, null, "10.0.0.2");
		d.setVisible(true);
		d.removeTechnicianInfo("Alice", t, "10.0.0.1");
		shown(d);
		d.addTechnicianInfo("Carol", t, null, "10.0.0.3");
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { d.validate(); } });
		ArrayList found = new ArrayList();
		panels(d.getContentPane(), found);
		assertEquals(2, found.size());
		Component bob = (Component) found.get(0), carol = (Component) found.get(1);
		assertFalse(bob.getBounds() + " " + carol.getBounds(), bob.getBounds().intersects(carol.getBounds()));
		d.dispose();
	}
}
