/*
 * Holds a search base DN and filter; clone copies both references into a new instance.
 */
package com.syrorio.utils.authentication;

public class LDAPProperties {

	public String baseDN;
	public String filter;


	
	public Object clone() {
		LDAPProperties props = new LDAPProperties();
		props.baseDN = this.baseDN;
		props.filter = this.filter;
		return props;
	}
}
