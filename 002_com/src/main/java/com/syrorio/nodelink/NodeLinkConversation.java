package com.syrorio.nodelink;

/**
 * A numbered conversation between nodes; two conversations with the same key are the same.
 */
public class NodeLinkConversation
{
	public final int key;
	/** The key as a String, used to look up the conversation's packet queue */
	public final String OBJKEY;

	public NodeLinkConversation(int key)
	{
		this.key = key;
		this.OBJKEY = Integer.toString(key);
	}

	public boolean equals(Object o)
	{
		return (o instanceof NodeLinkConversation) && ((NodeLinkConversation) o).key == key;
	}

	public int hashCode()
	{
		return key;
	}

	public String toString()
	{
		return OBJKEY;
	}
}
