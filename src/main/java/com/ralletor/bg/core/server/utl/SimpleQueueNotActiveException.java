package com.ralletor.bg.core.server.utl;

/**
 * Thrown by SimpleQueue when it is read while stopped or is stopped while a reader waits.
 */
public class SimpleQueueNotActiveException extends Exception
{
	/**
	 * aMsg becomes the message as given.
	 */
	public SimpleQueueNotActiveException(String aMsg)
	{
		super(aMsg);
	}
}
