package com.ralletor.bg.core.server.utl;

/**
 * A range of a selection whose open end is not allowed where it stands, e.g. "-3" after another range.
 */
public class InvalidRangeException extends Exception
{
	/**
	 * The range goes into the message as written, e.g. "Invalid range: -3".
	 */
	public InvalidRangeException(String aRange)
	{
		super("Invalid range: " + aRange);
	}
}
