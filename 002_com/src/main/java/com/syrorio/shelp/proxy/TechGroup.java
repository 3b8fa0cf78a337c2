package com.syrorio.shelp.proxy;

import com.syrorio.shelp.util.PatternWrapper;
import com.syrorio.utils.authentication.LDAPProperties;

/**
 * A group of technicians: how its members log in (password or LDAP), what they may do, and which
 * customers and machines they see.
 */
public class TechGroup
{
	private String name;
	private String password;
	private boolean canInstallPersistentConnection = true;
	private boolean allowSH = true;
	private boolean allowSG = true;

	boolean allowAnonymousLogins = true;
	boolean isPassword = false;
	boolean isLDAP = false;
	LDAPProperties ldapProperties;

	PatternWrapper[] showMatching = new PatternWrapper[ 0 ];
	PatternWrapper[] hideMatching = new PatternWrapper[ 0 ];
	PatternWrapper[] showMatchingMachines = new PatternWrapper[ 0 ];
	PatternWrapper[] hideMatchingMachines = new PatternWrapper[ 0 ];

	public TechGroup( String name )
	{
		this.name = name;
	}

	public String getName( )
	{
		return name;
	}

	public void setAllowAnonymousLogins( boolean allowAnonymousLogins )
	{
		this.allowAnonymousLogins = allowAnonymousLogins;
	}

	public boolean canInstallPersistentConnection( )
	{
		return canInstallPersistentConnection;
	}

	public void setCanInstallPersistentConnection( boolean canInstallPersistentConnection )
	{
		this.canInstallPersistentConnection = canInstallPersistentConnection;
	}

	public void setPassword( boolean isPassword )
	{
		this.isPassword = isPassword;
	}

	public void setPassword( String password )
	{
		this.password = password;
	}

	public String getPassword( )
	{
		return password;
	}

	public boolean isAllowSH( )
	{
		return allowSH;
	}

	public void setAllowSH( boolean allowSH )
	{
		this.allowSH = allowSH;
	}

	public boolean isAllowSG( )
	{
		return allowSG;
	}

	public void setAllowSG( boolean allowSG )
	{
		this.allowSG = allowSG;
	}

	public void setLDAP( boolean isLDAP )
	{
		this.isLDAP = isLDAP;
	}

	public void setShowMatching( PatternWrapper[] showMatching )
	{
		this.showMatching = showMatching;
	}

	public void setHideMatching( PatternWrapper[] hideMatching )
	{
		this.hideMatching = hideMatching;
	}

	public void setShowMatchingMachines( PatternWrapper[] showMatchingMachines )
	{
		this.showMatchingMachines = showMatchingMachines;
	}

	public void setHideMatchingMachines( PatternWrapper[] hideMatchingMachines )
	{
		this.hideMatchingMachines = hideMatchingMachines;
	}
}
