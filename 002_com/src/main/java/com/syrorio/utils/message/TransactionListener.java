package com.syrorio.utils.message;

/**
 * Answers a request Message with a reply Message.
 */
public interface TransactionListener
{
	public Message doTransaction(Message m);
}
