/*
 * Properties whose keys() enumeration returns the keys in natural sorted order.
 */
package com.syrorio.utils;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

/**
 * Properties, but sorted!
 */
public class SortedProperties extends Properties {
	public Enumeration keys() {
		// Copies the keys into a Vector to sort them, so all keys must be mutually Comparable or
		// the sort throws ClassCastException.
		Vector v = new Vector( super.keySet() );
		Collections.sort(v);
		return v.elements();
	}

	public Set keySet() {
		Vector v = new Vector( super.keySet() );
		Collections.sort(v);
		return new HashSet(v);
	}
}
