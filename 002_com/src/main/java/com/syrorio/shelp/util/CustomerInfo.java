package com.syrorio.shelp.util;

/**
 * A customer as named by a session id of the form "Name [ID:id:ID] details".
 */
public class CustomerInfo
{
	public String name = "";
	public String id = "";
	public String details = "";

	/**
	 * Takes what fields the string has: without the id marks, all of it is the name.
	 */
	public static CustomerInfo parseCustomerString(String s)
	{
		CustomerInfo ci = new CustomerInfo();
		int start = s.indexOf("[ID:");
		int end = start == -1 ? -1 : s.indexOf(":ID]", start + 4);
		if (end == -1)
		{
			ci.name = s.trim();
			return ci;
		}
		ci.name = s.substring(0, start).trim();
		ci.id = s.substring(start + 4, end);
		ci.details = s.substring(end + 4).trim();
		return ci;
	}

	public String toString()
	{
		return name.length() > 0 ? name : id;
	}
}
