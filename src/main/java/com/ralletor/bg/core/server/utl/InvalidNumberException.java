package com.ralletor.bg.core.server.utl;

/**
 * A number of a selection that is not among the valid numbers.
 */
public class InvalidNumberException extends Exception
{
	/**
	 * The number goes into the message: 7 gives "Invalid number: 7".
	 */
	public InvalidNumberException(int aNumber)
	{
		super("Invalid number: " + aNumber);
	}
}
