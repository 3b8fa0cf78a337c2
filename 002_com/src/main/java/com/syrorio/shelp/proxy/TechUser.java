package com.syrorio.shelp.proxy;

import com.syrorio.shelp.util.PatternWrapper;

/**
 * A technician account: its login and password, the groups it belongs to, and the patterns that
 * show or hide customers and machines to it.
 */
public class TechUser
{
	private String name;
	private String login;
	private String password;
	private String email;

	TechGroup[] groups = new TechGroup[ 0 ];

	PatternWrapper[] showMatching = new PatternWrapper[ 0 ];
	PatternWrapper[] hideMatching = new PatternWrapper[ 0 ];
	PatternWrapper[] showMatchingMachines = new PatternWrapper[ 0 ];
	PatternWrapper[] hideMatchingMachines = new PatternWrapper[ 0 ];

	public TechUser( String name, String login, String password, String email )
	{
		this.name = name;
		this.login = login;
		this.password = password;
		this.email = email;
	}

	public String getDefaultName( )
	{
		return name;
	}

	public String getLogin( )
	{
		return login;
	}

	public String getPassword( )
	{
		return password;
	}

	public String getEmail( )
	{
		return email;
	}

	public void setGroups( TechGroup[] groups )
	{
		this.groups = groups;
	}

	public boolean isInGroup( TechGroup group )
	{
		for( int i = 0; i < groups.length;i++ )
		{
			if( groups[ i ].getName( ).equals( group.getName( ) ) )
				return true;
		}

		return false;
	}

	public PatternWrapper[] getShowMatching( )
	{
		return showMatching;
	}

	public void setShowMatching( PatternWrapper[] showMatching )
	{
		this.showMatching = showMatching;
	}

	public PatternWrapper[] getHideMatching( )
	{
		return hideMatching;
	}

	public void setHideMatching( PatternWrapper[] hideMatching )
	{
		this.hideMatching = hideMatching;
	}

	public PatternWrapper[] getShowMatchingMachines( )
	{
		return showMatchingMachines;
	}

	public void setShowMatchingMachines( PatternWrapper[] showMatchingMachines )
	{
		this.showMatchingMachines = showMatchingMachines;
	}

	public PatternWrapper[] getHideMatchingMachines( )
	{
		return hideMatchingMachines;
	}

	public void setHideMatchingMachines( PatternWrapper[] hideMatchingMachines )
	{
		this.hideMatchingMachines = hideMatchingMachines;
	}
}
